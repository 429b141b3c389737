// The main menu's background: a colour field over the screen that moves with time.
#ifdef GL_ES
precision mediump float;
#endif

uniform vec2 resolution;
uniform float time;

void main() {
    vec2 p = gl_FragCoord.xy / resolution;
    float r = 0.3 + 0.2 * sin(p.x * 6.0 + time);
    float b = 0.4 + 0.3 * cos(p.y * 5.0 - time * 0.7);
    gl_FragColor = vec4(r, 0.1 + 0.1 * sin(time + p.x * p.y * 8.0), b, 1.0);
}
