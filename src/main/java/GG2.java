/*
 * Runs a breathing game, made as a Processing sketch, that is driven by the microphone level. The
 * applet keeps one current State and forwards each frame's draw to it. It starts in a main menu
 * that draws a shader backdrop and a scrolling ribbon built from line-in samples. The ControlP5
 * "Jugar" button replaces it with a PlayState that starts a countdown timer. The timer's tick and
 * finish callbacks arrive on the applet and are passed to playState: ticks run a start countdown
 * and then step through four breath phases, while the input level grows or shrinks a circle and
 * sets an oscillator's loudness. Finishing sets a game-over flag, and the next frame swaps back to
 * a fresh menu; the line input, the button and the sprite are shared fields that the inner state
 * classes read directly.
 */
import com.dhchoi.CountdownTimer;
import com.dhchoi.CountdownTimerService;

import controlP5.Button;
import controlP5.ControlEvent;
import controlP5.ControlFont;
import controlP5.ControlP5;

import ddf.minim.AudioInput;
import ddf.minim.AudioOutput;
import ddf.minim.AudioSample;
import ddf.minim.Minim;
import ddf.minim.ugens.Oscil;
import ddf.minim.ugens.Waves;

import java.awt.Polygon;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PShape;
import processing.core.PVector;
import processing.opengl.PShader;

/**
 * The embedded classes are inner classes, so they call fill, width, createShape and other PApplet
 * members on this applet directly.
 */
public class GG2 extends PApplet {

    // Game Stats
    State currentState;
    /**
     * Ends up holding the instance built in reserveSpaceForButtons, which owns the button.
     */
    ControlP5 cp5;
    /**
     * The "Jugar" button: MainMenuState.setup shows it and Jugar hides it when a game starts.
     */
    Button b;
    /**
     * Sizes firstInicialization; the Jugar button's value 0 is the only index used.
     */
    int nButtons = 1;


    String LoadMessages;
    PFont font;
    /**
     * One flag per button value. While a flag is true, a Jugar call only clears it, so a game
     * starts only from the second call with that value.
     */
    boolean firstInicialization[];

    /**
     * Passed to CountdownTimerService so timer events come back to onTickEvent and onFinishEvent
     * on this applet.
     */
    PApplet app;
    /**
     * Loaded by PlayState.setup before its particles are built, because each Particle reads the
     * sprite's width and height for its texture coordinates.
     */
    PImage sprite;
    /**
     * Kept apart from currentState so timer callbacks still reach the game after currentState has
     * moved on to a menu, and so Jugar can close the last game's bowl sample.
     */
    PlayState playState;

    Minim minim;
    /**
     * Line input shared by the menu's wave detection and the play state's level meter, circle
     * logic and oscillator.
     */
    AudioInput in;

    public void settings() {
        // P2D is the OpenGL renderer that shader() and textured PShapes need; smooth(3) sets the
        // anti-aliasing level.
        size(1024, 768, P2D);
        smooth(3);
    }

    public void setup() {
        cp5 = new ControlP5(this);
        reserveSpaceForButtons();
        // Gestures and the button copy width and height when they are built, so a later resize
        // does not move them.
        surface.setResizable(true);
        background(0.0f, 0.0f, 0.0f);
        noStroke();
        app = this;

        font = loadFont("SpaceFrigate-48.vlw");

        // Sound inicialization
        minim = new Minim(this);
        in = minim.getLineIn();

        // Init stats
        currentState = new MainMenuState(); // Better start at the Main Menu!
        // Must come after the button and the line input exist, because MainMenuState.setup calls
        // b.setVisible and its draw reads in.
        currentState.setup();
    }

    public void draw() {
        // States swap by reassigning currentState, so a swap made during one draw takes effect on
        // the next frame.
        currentState.draw();
    }

    public void reserveSpaceForButtons() {
        cp5 = new ControlP5(this);


        firstInicialization = new boolean[nButtons];

        ControlFont buttonFont = new ControlFont(createFont("spacefr.ttf", 75));

        firstInicialization[0] = true;
        // ControlP5 links a controller to the sketch method with the same name, so clicks call
        // Jugar with the value 0. With a 1024x768 window the button sits at (332, 576) and
        // measures 341 by 85, because the integer division truncates.
        b = cp5.addButton("Jugar", 0).setColorActive(color(136, 80, 160)).setColorBackground(color(160, 136, 216)).setColorForeground(color(136, 80, 160)).setFont(buttonFont).setValue(0).setPosition(width/2 - 180, height * 3/4).setSize(width * 3/9, height * 1/9);
    }

    public void controlEvent(ControlEvent theEvent) {
        // ControlP5 also sends every controller event here; it is only logged.
        println(theEvent.getController().getName());
    }

    public void Jugar(int theValue) {
        // theValue indexes firstInicialization, so it must stay below nButtons.
        if (!firstInicialization[theValue]) {
            b.setVisible(false);
            // Null before the first game. The bowl sample is left playing at game over and is only
            // closed here.
            if (playState != null) playState.bowl.close();
            playState = new PlayState();
            currentState = playState;
            currentState.setup();
        } else {
            firstInicialization[theValue] = false;
        }
    }

    // declare an external listener which handles events
    // fired from the CountdownTimerService
    public void onTickEvent(CountdownTimer t, long timeLeftUntilFinish) {
        // called every second
        playState.onTickEvent(t, timeLeftUntilFinish);
    }

    /**
     * Both callbacks assume playState is set, which holds because the timer is only created in
     * PlayState.setup.
     */
    public void onFinishEvent(CountdownTimer t) {
        // called when the timer finishes
        playState.onFinishEvent(t);
    }



    // embedded class Circle
    class Circle 
    {
        float x, y, r;

        /**
         * Packed ARGB ints from color(); the constructor sets both to opaque white.
         */
        int fColor;
        int lColor;
        boolean hasStroke;
        float lWeight;

        Circle(float x, float y, float r) {
            this.x = x;
            this.y = y;
            this.r = r;

            fColor = color(255); // default fill is white
            lColor = color(255); // default line is white
            hasStroke = false;
            lWeight = 1; 
        }

        public void draw()
        {
            fill(fColor);

            if (hasStroke) { // if this shape has a stroke, set stroke properties
                // The stroke alpha is fixed at 70 out of 255, whatever alpha lColor holds.
                stroke(lColor, 70);
                strokeWeight(lWeight);
            } else {
                noStroke();
            }

            // draws circle with radius r (i.e. diameter 2r)
            ellipse(x, y, r*2, r*2);

            // required to set strokeWeight back to 1, which is the default.
            // otherwise, other shapes will also have this property
            strokeWeight(1);
        }

        public void setPosition(float x, float y)
        {
            this.x = x;
            this.y = y;
        }

        public void setRadius(float r)
        {
            this.r = r;
        }

        public void setFillColor(float r, float g, float b)
        {
            this.fColor = color(r, g, b);
        }

        public void setLineColor(float r, float g, float b)
        {
            this.lColor = color(r, g, b);
        }
    }

    // embedded class Gesture
    class Gesture
    {
        /**
         * Pressure smoothing: each new value is (target + 0.02 + damp1 * previous) / damp, a
         * running blend that weights the previous pressure four times as much as the new target.
         */
        float damp = 5.0f; // ratio of 1 value a sample instant: smoothing.
        float dampInv = 1.0f / damp;
        float damp1 = damp - 1.0f;



        /**
         * w and h set the wraparound size. waveDirection is 0 or 1 and picks the scroll direction
         * in advanceGesture. jumpInScreen is the vertical offset that existsAlready subtracts
         * before it compares paths.
         */
        int w, h, capacity, waveDirection; float jumpInScreen;
        /**
         * Every slot is filled in the constructor; only the first nPoints are live.
         */
        Vec3f[] path; // [ (x, y) position, p (pressure) ]
        /**
         * Bit flags per segment: 1 for the left margin, 2 for the right, 4 for the top and 8 for
         * the bottom. The bits for quad k are stored at index k + 1.
         */
        int[] crosses;
        Polygon[] polygons;

        /**
         * nPoints counts the live path points and nPolys the quads built by the last compile.
         */
        int nPoints, nPolys;
        /**
         * Offset from the first to the last point. advanceGesture uses it to rebuild the point it
         * pushes off one end, which treats the path as repeating with this period.
         */
        float jumpDx, jumpDy;
        /**
         * Set once the path has at least two points, the minimum compile needs.
         */
        boolean exists;
        float INIT_TH = 1.5f;
        /**
         * Base half-width of the stroke, scaled by each point's pressure in compile.
         */
        float thickness = INIT_TH;

        Gesture(int mw, int mh) { 
            w = mw; 
            h = mh;
            capacity = 750; 
            path = new Vec3f[capacity]; 
            polygons = new Polygon[capacity]; 
            crosses = new int[capacity]; 
            // Preallocation means addPoint and compile never create objects. npoints is set by
            // hand because compile writes straight into xpoints and ypoints rather than calling
            // Polygon.addPoint.
            for (int i = 0; i < capacity; i++) { 
                polygons[i] = new Polygon(); 
                polygons[i].npoints = 4; 
                path[i] = new Vec3f(); 
                crosses[i] = 0; 
            }

            nPoints = 0; 
            nPolys = 0;
            exists = false;
            jumpDx = 0.0f; 
            jumpDy = 0.0f;
        }

        /**
         * Leaves the compiled quads alone; clearPolys resets those separately.
         */
        public void clear() { 
            nPoints = 0; 
            exists = false;
            thickness = INIT_TH;
        }

        public void clearPolys() { 
            nPolys = 0;
        }

        public void addPoint(float x, float y) { 
            // Points past the capacity of 750 are dropped without notice.
            if (nPoints < capacity) { 
                // Distance and pressure are computed before nPoints is incremented, because both
                // read path[nPoints - 1] as the previous point.
                float v = distToLast(x, y); 
                float p = getPressureFromVelocity(v); 
                path[nPoints++].set(x, y, p); 
                if (nPoints > 1) { 
                    exists = true; 
                    jumpDx = path[nPoints - 1].x - path[0].x; 
                    jumpDy = path[nPoints - 1].y - path[0].y;
                }
            }
        }

        /**
         * Worked values: the first point gets the default distance 30, so its target is 0 and p =
         * 0.02 / 5 = 0.004. A next point at distance 0 gives (0.02 + 1 + 4 * 0.004) / 5 ≈ 0.207.
         */
        public float getPressureFromVelocity(float v) {	// v is the distance to the last point, as returned from mag
            // Compressable pressure model from velocity
            // damped towards max(0, 1 - v/18), which is 1.0 at v = 0 and reaches zero when v = 18.
            float ratio = 0.02f;
            float oldP = (nPoints > 0) ? path[nPoints - 1].p : 0.0f;
            float p = (ratio + max(0.0f, 1.0f - v / 18.0f) + damp1 * oldP) * dampInv;
            return p;
        }

        /**
         * t steps by 2π/(nPoints−1), and sqrt((1−cos t)/2) equals |sin(t/2)|. The pressure
         * therefore runs 0 → 1 → 0 along the path: with 5 points it gives 0, 0.707, 1, 0.707, 0.
         */
        public void setPressures() { // analytic. ignore recorded values, but not calculated v's
            float t = 0.0f;
            float u = TWO_PI * (1.0f / (nPoints - 1)); 
            for (int i = 0; i < nPoints; i++) {
                float pressure = sqrt(0.5f * (1.0f - cos(t))); // ease function between 0 and 1.
                path[i].p = pressure; 
                t += u;
            }
        }

        public float distToLast(float ix, float iy) {
            float d;
            if (nPoints > 0) {
                Vec3f v = path[nPoints - 1]; 
                float dx = v.x - ix; 
                float dy = v.y - iy; 
                d = mag(dx, dy);
            } else d = 30.0f; // default 30 pixels.
            return d;
        }

        /**
         * Builds a quad strip. Each interior point i gets an edge across the chord from point i−1
         * to point i+1, with half-width radius1, and the quad joins the previous edge (a, b) to
         * this one (c, d). A last quad closes onto the final point.
         */
        public void compile() {
            if (!exists) return;
            clearPolys();

            float taper = 1.0f;

            int npm1 = nPoints - 1; 
            int npm2 = npm1 - 1;
            // Taper = ((nPoints−3−i)/(nPoints−2))^0.4 shrinks the stroke toward the end. With 12
            // points it is (9/10)^0.4 ≈ 0.96 at i = 1 and 0 at i = 10, where mint takes over.
            float npm1finv = 1.0f / max(1, npm1 - 1);
            // Needs two points, which the exists check guarantees.
            Vec3f	p0 = path[0], 
            p1 = path[1]; 
            float radius0 = thickness * p0.p;

            float x10 = p1.x - p0.x,  
            y10 = p1.y - p0.y; 
            float half_perp01 = sqrt(x10 * x10 + y10 * y10); 

            float co01 = radius0 * x10 / half_perp01; // rotate cos 
            float si01 = radius0 * y10 / half_perp01; // rotate sin 
            // a and b are the start cap: p0 moved by radius0 to each side of the first segment.
            float ax = p0.x - si01; // Draw neighbours with line to last vertex.
            float ay = p0.y + co01; 
            float bx = p0.x + si01;  // Draw neighbours with line to last vertex.
            float by = p0.y - co01;

            // Smallest half-width, so the tapered tail never vanishes.
            float mint = 0.618f;
            float tapow = 0.4f;
            // margins defined.
            int LC = 20; // left side
            // Margins 20 px inside each edge; a quad touching them gets a crosses bit.
            int RC = w - LC;
            int TC = 20; // top
            int BC = h - TC;

            int i = 1;
            for (i = 1; i < npm1; i++) { 
                taper = pow((npm2 - i) * npm1finv, tapow);
                p0 = path[i - 1]; 
                p1 = path[i]; 
                Vec3f p2 = path[i + 1]; 
                float p1x = p1.x; 
                float p1y = p1.y; 
                float radius1 = max(mint, taper * p1.p * thickness);
                float x2 = p2.x - p0.x,  
                y2 = p2.y - p0.y; 
                float half_perp02 = (float) Math.sqrt(x2 * x2 + y2 * y2); 
                // A zero-length chord leaves the factor at 0, so c and d collapse onto p1 instead
                // of dividing by zero.
                if (half_perp02 != 0.0f) half_perp02 = radius1 / half_perp02; 
                float co02 = x2 * half_perp02; 
                float si02 = y2 * half_perp02; 
                int axip, axi; 
                axip = axi = (int) ax; 
                int ayip, ayi; 
                ayip = ayi = (int) ay; 
                // Wraps a's x into 0..w. The same shift axid is then added to all four x values,
                // so the quad keeps its shape. For example, ax = −5 with w = 1024 gives axi = 1019
                // and a shift of +1024, while ax = 1030 gives axi = 6 and a shift of −1024.
                axi = (axi < 0) ? (w - ((-axi) % w)) : (axi % w); 
                int axid = axi - axip; 
                ayi = (ayi < 0) ? (h - ((-ayi) % h)) : (ayi % h); 
                int ayid = ayi - ayip;
                // The quad for point i lands in slot i − 1, while its crosses bits go to index i.
                Polygon apoly = polygons[nPolys++]; 
                int[] xpts = apoly.xpoints; 
                int[] ypts = apoly.ypoints;
                int bxi, cxi, dxi;
                float cx, dx;
                xpts[0] = axi = axid + axip; 
                xpts[1] = bxi = axid + (int) bx; 
                xpts[2] = cxi = axid + (int)(cx = p1x + si02); 
                xpts[3] = dxi = axid + (int)(dx = p1x - si02);

                int byi, cyi, dyi;
                float cy, dy;
                ypts[0] = ayi = ayid + ayip; 
                ypts[1] = byi = ayid + (int) by; 
                ypts[2] = cyi = ayid + (int) (cy = p1y - co02); 
                ypts[3] = dyi = ayid + (int)(dy = p1y + co02); 

                // crosses... left right top bottom
                crosses[i] = 0;
                if (axi <= LC || bxi <= LC || cxi <= LC || dxi <= LC) crosses[i] |= 1;
                if (axi >= RC || bxi >= RC || cxi >= RC || dxi >= RC) crosses[i] |= 2;
                if (ayi <= TC || byi <= TC || cyi <= TC || dyi <= TC) crosses[i] |= 4;
                if (ayi >= BC || byi >= BC || cyi >= BC || dyi >= BC) crosses[i] |= 8;
                // d and c become the next quad's a and b. Each pair lies on the same side of the
                // path, so neighbouring quads share an edge.
                ax = dx;  // Draw neighbours with line to last vertex.
                ay = dy; 
                bx = cx;  // Draw neighbours with line to last vertex.
                by = cy;
            }
            // The closing quad runs from the last edge to the final point, with c and d both on
            // it. It is neither wrapped nor flagged.
            Vec3f p2 = path[npm1]; 
            Polygon apoly = polygons[nPolys++]; 
            int[] xpts = apoly.xpoints; 
            int[] ypts = apoly.ypoints;
            xpts[0] = (int) ax; 
            xpts[1] = (int) bx; 
            xpts[2] = (int) p2.x; 
            xpts[3] = (int) p2.x;
            ypts[0] = (int) ay; 
            ypts[1] = (int) by; 
            ypts[2] = (int) p2.y; 
            ypts[3] = (int) p2.y;
        }

        /**
         * Each updated point is (previous + 18 × itself + next) / 20. The update is in place, so
         * it uses the already-smoothed previous neighbour. Points 0, nPoints−2 and nPoints−1 are
         * left as they are. For example, y values 0, 10, 20 keep 10, while 0, 10, 0 becomes 9.
         */
        public void smooth() {
            int nPointsMinusTwo = nPoints-2;
            for (int i = 1; i < nPointsMinusTwo; i++) {
                // Smoothed average
                Vec3f	lower = path[i-1],
                center = path[i],
                  upper = path[i+1];

                // Weighted Average
                float x = (1.0f / 20.0f) * (lower.x + 18.0f * center.x + upper.x);
                float y = (1.0f / 20.0f) * (lower.y + 18.0f * center.y + upper.y);

                center.x = x;
                center.y = y;
            }
        }
    }

    // embedded class InstructionState
    class InstructionState extends State {
        PImage[] Instructions;

        InstructionState() {
        };

        public void setup() {
        };

        /**
         * Only clears the screen to black.
         */
        public void draw() {
            background(0);
        }
    }

    // embedded class MainMenuState
    class MainMenuState extends State {

        /**
         * Once true, the per-frame scan checks only the first input sample before it breaks.
         */
        boolean createdWave;
        int direction;
        float posY;
        /**
         * With one slot, (currentGestureID + 1) % 1 is always 0, so every new wave targets slot 0.
         */
        int nGestures;
        int currentGestureID;
        Gesture[] gestureArray;
        PShader nebula;
        PImage bg_img;
        PFont font;

        MainMenuState() {
        	createdWave = false;
        	currentGestureID = 0;
            nGestures = 1;
        	direction = 0;
        };

        public void setup() {

            b.setVisible(true);
            // -1 so the first increment in draw selects slot 0.
            currentGestureID = -1; 
            bg_img = loadImage("hubble.jpg");
            bg_img.resize(width, height);
            nebula = loadShader("nebula.glsl");
            nebula.set("resolution", parseFloat(width), parseFloat(height));
            font = loadFont("SpaceFrigate-48.vlw");

            direction = 0;

            createdWave = false;

            // With nGestures = 1, nGestures/10.0f is 0.1, so at a height of 768 posY = 192 + 10 +
            // 1.5 = 203.5. jumpInScreen is posY times the slot index, which is 0 for slot 0.
            posY = height * 1/4 + 10 + 15.0f*(nGestures/10.0f);

            // Toggle activation for Gestures
            currentGestureID = -1; 
            gestureArray = new Gesture[nGestures];
            for (int i = 0; i < nGestures; i++) {
                gestureArray[i] = new Gesture(width, height);
            }
            clearGestures();
        }


        public void draw() {
            background(0);
            // The shader's time uniform advances 2 units per second; the full-window rect is what
            // gets shaded.
            nebula.set("time", millis() / 500.0f);
            shader(nebula);
            rect(0, 0, width, height);
            resetShader();


            for (int i = 0; i < in.bufferSize()*3/4 - 1; i++) {
                // The threshold |sample × 50| > 1.2 means any sample beyond ±0.024 counts as a
                // sound onset.
                if (in.left.get(i) * 50.0f > 1.2f || in.left.get(i) * 50.0f < -1.2f) {
                    createdWave = true;
                    currentGestureID = (currentGestureID + 1) % nGestures; // cycle through gestures
                    createGeometry();
                }

                if (createdWave) break;
            }
            // Runs every frame, so existing gestures keep scrolling even with no new sound.
            updateGeometry();
            fill(255.0f, 255.0f, 245.0f);

            for (int i = 0; i < nGestures; i++) {
                renderGesture(gestureArray[i], width, height);
            }

            // DRAW TITLE
            textFont(font, 90);
            fill(255);
            textAlign(CENTER);
            text("PRANAWAVE", width/2, height * 1/4);
        }

        public void createGeometry() {
            // A fresh Gesture is built each time rather than reusing the slot's object.
            Gesture G = new Gesture(width, height);
            G.clear(); 
            G.clearPolys(); 
            G.jumpInScreen = posY * currentGestureID;

            // Flips between 0 and 1, so each new wave scrolls the opposite way from the last.
            direction = 1 - direction;
            G.waveDirection = direction;
            println(direction);

            for (int i = 0; i < in.bufferSize() - 1; i++) {
                // x starts at width/2*350 in integer math, which is 179200 at a width of 1024 and
                // exactly 175 × 1024. compile's modulo wrap therefore maps the start to x = 0. y
                // is the sample scaled by 650 around mid-height.
                G.addPoint(i+width/2*350, height/2 + in.left.get(i) * 650);
            }

            // The slot is replaced only if no stored gesture matches.
            if (!existsAlready(G))
                gestureArray[currentGestureID] = G;
        }

        public boolean existsAlready(Gesture newElement) {
            // The outer loop stops before the last slot, so with one slot it never runs and the
            // method returns false. Otherwise a single equal offset-adjusted y at any index over
            // the full preallocated path counts as a match.
            for (int i=0; i < gestureArray.length-1; i++)
                for (int j=0; j < gestureArray[i].path.length -1; j++)
                    if (newElement.path[j].y - newElement.jumpInScreen == gestureArray[i].path[j].y - gestureArray[i].jumpInScreen) {
                        return true;
                    }
            return false;
        }

        /**
         * All quads go into one QUADS shape. Quads flagged near a side edge are drawn again
         * shifted by ±w, and those near the top or bottom by ±h, so geometry leaving one side
         * reappears on the other.
         */
        public void renderGesture(Gesture gesture, int w, int h) {
            if (gesture.exists && gesture.nPolys > 0) {
                Polygon[] polygons = gesture.polygons; 
                int[] crosses = gesture.crosses;

                beginShape(QUADS);

                int gnp = gesture.nPolys; 
                int cr; 

                for (int i = 0; i < gnp; i++) {
                    Polygon p = polygons[i]; 
                    int[] xpts = p.xpoints; 
                    int[] ypts = p.ypoints;
                    vertex(xpts[0], ypts[0]); 
                    vertex(xpts[1], ypts[1]); 
                    vertex(xpts[2], ypts[2]); 
                    vertex(xpts[3], ypts[3]);

                    if ((cr = crosses[i + 1]) > 0) { // compile keeps quad i's bits at i + 1
                        if ((cr & 3) > 0) { // two low bits are set
                            vertex(xpts[0] + w, ypts[0]); 
                            vertex(xpts[1] + w, ypts[1]); 
                            vertex(xpts[2] + w, ypts[2]); 
                            vertex(xpts[3] + w, ypts[3]);
                            vertex(xpts[0] - w, ypts[0]); 
                            vertex(xpts[1] - w, ypts[1]); 
                            vertex(xpts[2] - w, ypts[2]); 
                            vertex(xpts[3] - w, ypts[3]);
                        }
                        if ((cr & 12) > 0) {
                            vertex(xpts[0], ypts[0] + h); 
                            vertex(xpts[1], ypts[1] + h); 
                            vertex(xpts[2], ypts[2] + h); 
                            vertex(xpts[3], ypts[3] + h);
                            vertex(xpts[0], ypts[0] - h); 
                            vertex(xpts[1], ypts[1] - h); 
                            vertex(xpts[2], ypts[2] - h); 
                            vertex(xpts[3], ypts[3] - h);
                        }
                    }
                }
                endShape();
            }
        }

        public void updateGeometry() {
            for (int g = 0; g < nGestures; g++) {
                Gesture J = gestureArray[g];
                if (J.exists) {
                    advanceGesture(J);
                }
            }
        }

        /**
         * Only x and y move; each pressure stays with its index, so the taper stays fixed along
         * the strip. Direction 0 copies each point from its lower neighbour and rebuilds point 0
         * from the new last point minus the jump; direction 1 does the mirror. For a created wave
         * with 750 points (x = 179200 + i, jump 749), one direction-0 step puts point 0 at 179199
         * and keeps the y at every x, so the strip slides one pixel.
         */
        public void advanceGesture(Gesture gesture) {          
            if (gesture.exists) {
                int nPts = gesture.nPoints; 
                int nPts1 = nPts - 1;  
                float jx = gesture.jumpDx; 
                float jy = gesture.jumpDy;

                // Shift this gesture's points along its path

                if (gesture.waveDirection == 0) {
                    if (nPts > 0) { 
                        Vec3f[] path = gesture.path; 
                        for (int i = nPts1; i > 0; i--) { 
                            path[i].x = path[i-1].x; 
                            path[i].y = path[i-1].y;
                        }
                        path[0].x = path[nPts1].x - jx; 
                        path[0].y = path[nPts1].y - jy;
                    }
                } else {
                    if (nPts > 0) { 
                        Vec3f[] path = gesture.path; 
                        for (int i = 0; i < nPts1; i++) { 
                            path[i].x = path[i+1].x; 
                            path[i].y = path[i+1].y;
                        }
                        path[nPts1].x = path[0].x + jx; 
                        path[nPts1].y = path[0].y + jy;
                    }
                }
                // Recompiles because the quads depend on the shifted points.
                gesture.compile();
            }
        }

        public void clearGestures() {
            for (int i = 0; i < nGestures; i++) {
                gestureArray[i].clear();
            }
        }
    }

    // embedded class Particle
    class Particle {
        /**
         * After rebirth both names point to the same PVector, since assignment copies the
         * reference.
         */
        PVector velocity, orgVel;
        /**
         * Decreases by one per update and doubles as the tint alpha, so a particle fades over 255
         * frames and counts as dead below 0.
         */
        float lifespan = 255.0f;
        float speed;
        PShape part;
        float partSize;
        PVector gravity = new PVector(0.0f, 0.1f);

        Particle() {
            // Texture coordinates are given in sprite pixels, which matches Processing's default
            // IMAGE texture mode.
            partSize = random(10.0f, 60.0f);
            part = createShape();
            part.beginShape(QUAD);
            part.noStroke();
            part.texture(sprite);
            part.normal(0, 0, 1);
            part.vertex(-partSize/2, -partSize/2, 0, 0);
            part.vertex(partSize/2, -partSize/2, sprite.width, 0);
            part.vertex(partSize/2, partSize/2, sprite.width, sprite.height);
            part.vertex(-partSize/2, partSize/2, 0, sprite.height);
            part.endShape();

            speed = random(0.5f, 2);

            // Lifespan is re-randomised after rebirth so the particles die and respawn at
            // staggered times instead of all at once.
            this.rebirth(width/2, height/2);
            lifespan = random(255);
        }

        public PShape getShape() {
            return part;
        }

        public void rebirth(float x, float y) {

            // Random unit direction scaled by a speed in 0.5–2 pixels per frame.
            float a = random(TWO_PI);
            speed = random(0.5f, 2);
            velocity = new PVector(cos(a), sin(a));
            velocity.mult(speed);
            orgVel = velocity;
            lifespan = 255.0f;
            // Position lives only in the shape's matrix, so it is reset before moving the particle
            // to the emitter.
            part.resetMatrix();
            part.translate(x, y);
        }

        public boolean isDead() {
            if (lifespan < 0.0f) {
                return true;
            } else {
                return false;
            }
        }

        public void updateVelocity() { 
            // Multiplies the shared vector in place, so repeated calls compound: two calls with
            // speed 2 give four times the rebirth velocity.
            velocity = orgVel; 
            velocity.mult(speed); 
            orgVel = velocity;
        }

        public void update() {
            lifespan -= 1;
            part.setTint(color(255.0f, lifespan));
            // translate adds to the shape's matrix, moving the particle by its velocity each
            // frame.
            part.translate(velocity.x, velocity.y);
        }
    }

    // embedded class ParticleSystem
    class ParticleSystem {
        ArrayList<Particle> particles;
        PShape particleShape;

        ParticleSystem(int n) {
            particles = new ArrayList<Particle>();
            // A GROUP shape holds every particle, so display draws all of them with one shape()
            // call.
            particleShape = createShape(GROUP);

            for (int i = 0; i < n; i++) {
                Particle p = new Particle();
                particles.add(p);
                particleShape.addChild(p.getShape());
            }
        }

        public void update() {
            for (Particle p : particles) {
                p.update();
            }
        }

        /**
         * Only dead particles respawn, which keeps a steady stream from the emitter.
         */
        public void setEmitter(float x, float y) {
            for (Particle p : particles) {
                if (p.isDead()) p.rebirth(x, y);
            }
        }

        public void setSpeed(float s) {
            for (Particle p : particles) {
                p.speed = s;
                p.updateVelocity();
            }
        }

        public void display() {
            shape(particleShape);
        }
    }


    // embedded class PlayState
    class PlayState extends State {

        PranaCircle prana;
        PFont font, fontInfo, font200;
        ParticleSystem ps;

        CountdownTimer timer;
        String timerCallbackInfo = "";

        // Breathe IN, HOLD, Exhale out, Hold

        int timeLeft = 2;

        /**
         * Always holds an element of breathPhases.
         */
        String breathPhase;
        int phaseId = 0;
        String[] breathPhases = { "Inhalar", "Retener", "Exhalar", "Relajar" };
        int breathCycles = 10;
        int breathCyclesLeft = breathCycles;
        /**
         * Seconds per phase, in the same order as breathPhases.
         */
        int[] breathPattern = { 2, 1, 3, 2 }; // 4 positions
        /**
         * Top of the level bar computed on the previous frame.
         */
        float inputLerp;

        AudioOutput out;
        Oscil wave;

        AudioSample breathIn;
        AudioSample breathOut;
        AudioSample bell;
        AudioSample bowl;

        boolean startGame = false;
        boolean gameOver = false;
        /**
         * startCountdown is the number shown (3 to 0); countTime counts the ticks within one step.
         */
        int startCountdown = 3;
        int countTime = 3;
        
        int totalPranaPoints = 0;

        PImage bgImg;

        PlayState() {
        };

        public void setup() {
            // Must load before the ParticleSystem, whose particles read the sprite's size.
            sprite = loadImage("sprite.png");
            ps = new ParticleSystem(1000);
            prana = new PranaCircle(width/2, height/2, 200);
            bgImg = loadImage("fondo.png");


            font = createFont("spacefri.ttf", 30);
            font200 = createFont("spacefri.ttf", 200);
            fontInfo = loadFont("Consolas-14.vlw");

            textFont(font);

            initAudio();
            
            // Init breath pattern
            initBreathPhase();  
        }
        
        public void initAudio() {
            // Each game loads its own samples and opens a new line out; draw closes out and bell
            // at game over.
            bell = minim.loadSample("tibetan_bell.mp3", 512);
            bowl = minim.loadSample("bowl.mp3", 512);

            out = minim.getLineOut();
            // A 440 Hz sine at 0.5 amplitude to start with; drawWaveForm resets its amplitude and
            // frequency every frame.
            wave = new Oscil( 440, 0.5f, Waves.SINE);
            wave.patch(out);
        }
        
        public void initBreathPhase() {
            phaseId = 0;
            breathPhase = breathPhases[phaseId];

            int phaseDuration = breathPattern[phaseId];
            timeLeft = phaseDuration;
            
            // Total circle duration
            int totalCicleDuration = 0;
            
            bell.trigger();

            
            for(int duration: breathPattern) {
            	totalCicleDuration += duration;
            }
            
            // All breath cycles plus the start countdown (3 seconds per countdown step)
            long totalDuration = totalCicleDuration * breathCycles * 1000 + startCountdown * 3000;

            // The pattern sums to 8 s, so 10 cycles take 80000 ms, plus 3 × 3000 ms of countdown,
            // for 89000 ms in all. The timer ticks every 1000 ms from the moment setup runs.
            timer = CountdownTimerService.getNewCountdownTimer(app).configure( 1000, totalDuration ).start();
        }
        
        public void breathInfo() {
            // Info de respiracion
            fill(255);
            textSize(30);
            // The left margin of 180 px leaves room for the cycle counter at size 30.
            text("Wave: " + breathCyclesLeft, width - 180, 30);

            textAlign(CENTER);
            text(breathPhase, width/2, height/2 + 250);

            text(timeLeft, width/2, height/2 + 280);

            // Restores left alignment for the next frame's title text.
            textAlign(LEFT);
        }
        
        public void pranaLogic() {
            // level() is the RMS of the current buffer, scaled by 50.
            float inLvl = in.left.level() * 50;

            // Exhale Phase
            float eMin = 0.5f;
            float eMax = 20.0f;
            
            float iMin = 0.2f;
            float iMax = 12.0f;
            
            println(in.left.level() * 50);
            // The == comparison works because breathPhase only holds elements of breathPhases, and
            // equal string literals in Java share one interned instance. The bands are raw levels
            // 0.01–0.4 for exhaling and 0.004–0.24 for inhaling; levels outside them, and the hold
            // phases, leave the circle alone.
            if (breathPhase == "Exhalar") {            	            	
            	if (inLvl > eMin && inLvl < eMax) {
            		prana.contract();            		
            	}
            } else if (breathPhase == "Inhalar") {            	            	
            	if (inLvl > iMin && inLvl < iMax) {
            		prana.expand();
            	}
            }
        }

        public void draw() {
            background(170, 137, 228);
            image(bgImg, 0, 0);
            
            fill(255);
            textFont(font, 30);
            text("Pranawave", 30, 30);

            if (startGame  == true) {
                // Particles appear only after the countdown has ended.
                ps.update();
                ps.display();
                ps.setEmitter(width/2, height/2);
            }

            prana.draw();
            breathInfo();
            drawWaveForm();

            if (gameOver) {
                textFont(font200, 100);
                fill(255, 200);
                textAlign(CENTER);
                text("GAME OVER", width/2, height/2);
                textAlign(0);

                // This game's tone and bell end here; its bowl rings on until Jugar starts the
                // next game.
                out.close();
                // The game's bowl keeps playing; Jugar closes it.
                bell.close();

                // Its setup shows the Jugar button again. The rest of this draw still runs once in
                // the old state.
                currentState = new MainMenuState();
                currentState.setup();
            }

            if (!startGame) {
                drawStartCountdown();
            } else {
            	pranaLogic();
            }
        }

        public void drawStartCountdown() {
            textAlign(CENTER, CENTER);

            // 200 + 20 cause spacefri font has a huge border!
            textFont(font200, 200);
            fill(255);
            text(startCountdown, width/2, height/2 - 20);
            textAlign(0);
            textFont(font, 30);
        }
        
        public void drawWaveForm() {
        	 // Input          	 
            stroke(255);
            
            for (int i = 0; i < in.bufferSize() - 1; i++) {
                // The input waveform is scaled by 20; the two output channels are drawn 50 px
                // above and below centre, scaled by 100 and flipped.
                line(i, height/2 + in.left.get(i) * 20, i+1, height/2 + in.left.get(i+1) * 20 );   
            }

            // Output: AUDIO OSCILLATOR
            stroke(170, 137, 228);
            strokeWeight(1.0f);
            
            for (int i = 0; i < out.bufferSize() - 1; i++) {
                line(i, height/2 - 50 - out.left.get(i) * 100, i+1, height/2 - 50 - out.left.get(i+1) * 100);
                line(i, height/2 + 50 - out.right.get(i) * 100, i+1, height/2 + 50 - out.right.get(i+1) * 100);
            }
            
            fill(255,100);
            rectMode(CORNERS);
            
            // The bar top is halfway between last frame's target and this one. At a height of 768,
            // with level 0.1 the target is 678, and a previous target of 718 gives 698. inputLerp
            // stores the raw target, so the blend only ever spans two frames.
            float lerpIn = lerp(inputLerp, height - 50 - in.left.level() * 400, 0.5f);
            
            rect( width/2-20, lerpIn, width/2+20, height);
            
            inputLerp = height - 50 - in.left.level() * 400;         
           
            // Level 0.05 gives amplitude 0.5; the hold phases keep the last frequency that was
            // set.
            float amp = in.left.level() * 10;
            wave.setAmplitude(amp);
            
            if (breathPhase == "Inhalar") {                     
            	wave.setFrequency(320);
            } else if (breathPhase == "Exhalar") {
            	wave.setFrequency(110);            	
            }
        }

        // callback
        public void onTickEvent(CountdownTimer t, long timeLeftUntilFinish) {
        	
            // 1000ms = 1 second
            // times are in milliseconds
            
            // Countdown
        	if (!startGame) {
        		// Every third tick decrements startCountdown and rings the bell, so the game
        		// starts after 9 ticks.
        		countTime--;
                		
				if (countTime == 0) {
					countTime = 3;
					startCountdown--;
					bell.trigger();
				}
				
				if (startCountdown == 0) {
	                startGame = true;
	            }           
        	
        	
        	} else {
        		// With the pattern 2, 1, 3, 2, the phases show for 2, 1, 3 and 2 ticks. Wrapping
        		// after Relajar counts one finished cycle.
        		timeLeft--;
        		
        		if (timeLeft == 0) {
        			
        			if (phaseId < (breathPattern.length-1)) {
        				phaseId++;        				        				
        			} else {
        				phaseId = 0;
        				
        				breathCyclesLeft--;
        			}

        			int phaseDuration = breathPattern[phaseId];
                    breathPhase = breathPhases[phaseId];
                    timeLeft = phaseDuration;
        		
        		}
        	}
        }
        
        public void computePranaPoints() {        	
        	
        }

        /**
         * Only sets the flag and rings the bowl; the state switch happens in the next draw.
         */
        public void onFinishEvent(CountdownTimer t) {
            gameOver = true;

            bowl.trigger();
        }
    }


    // embedded class PranaCircle
    class PranaCircle {
        /**
         * The background circle stays at the full radius; the foreground circle moves between
         * minRadius and maxRadius.
         */
        Circle bgCircle, fgCircle;

        float maxRadius;
        float minRadius;
        float radius;

        PranaCircle(float x, float y, float r) {
            bgCircle = new Circle(x, y, r);
            fgCircle = new Circle(x, y, r);

            bgCircle.setFillColor(128, 52, 174);
            bgCircle.hasStroke = true;
            bgCircle.lWeight = 10;

            fgCircle.setFillColor(35, 27, 78);

            maxRadius = r;
            minRadius = 20;
            radius = minRadius;
            fgCircle.r = radius;
        }

        /**
         * A translucent disk of radius 50 is drawn between the two circles, so it shows around the
         * foreground circle only while that circle is smaller than 50.
         */
        public void draw() {
            bgCircle.draw();
            fill(255, 150);
            ellipse(width/2, height/2, 100, 100);
            fgCircle.draw();
        }

        public void expand() {
        	
        	println("Radius: "  + radius );
        	println("Max r: "  + maxRadius );

            // One pixel per call, called once per frame, so going from 20 to 200 takes 180 frames.
            if (radius < maxRadius) {            	
                radius += 1;
                fgCircle.r = radius;
            }            
        }

        public void contract() {
            // Stops at minRadius 20, so the circle never disappears.
            if (radius > minRadius) {
                radius -= 1;
                fgCircle.r = radius;
            }
        }
    }


    // embedded class State
    class State {
        /**
         * Base of MainMenuState, PlayState and InstructionState; the hooks are empty, so a
         * subclass that skips one gets a no-op.
         */
        State() {
            // constructor. called once. 
            // initialize objects, set default values
        };

        public void setup() {
            // runs once when this state is created.
        };

        public void draw() {
            // runs every frame until state is changed.
        }
    }

    // embedded class Vec3f
    class Vec3f {
        /**
         * p is the pressure that compile multiplies by the thickness to get the stroke half-width.
         */
        float x, y, p;
        Vec3f() { 
            set(0, 0, 0);
        }
        Vec3f(float ix, float iy, float ip) { 
            set(ix, iy, ip);
        }
        public void set(float ix, float iy, float ip) {
            x = ix; 
            y = iy; 
            p = ip;
        }
    }

    // STATIC MAIN
    public static void main(String[] passedArgs) {
        // --present runs the sketch in presentation mode with the given window and stop-button
        // colours; the last element names the sketch class for PApplet.main.
        String[] appletArgs = new String[] { 
            "--present", "--window-color=#666666", "--stop-color=#cccccc", "GG2"
        };
        if (passedArgs != null) {
            // Arguments passed on the command line come after the sketch name, so they reach the
            // sketch as its own arguments.
            PApplet.main(concat(appletArgs, passedArgs));
        } else {
            PApplet.main(appletArgs);
        }
    }
}
