#ifdef GL_ES
precision mediump float;
#endif
// Pass-through of the bound texture, pixel for pixel.
uniform sampler2D u_texture;
uniform vec2 iResolution;

void main() {
	gl_FragColor = texture2D(u_texture, gl_FragCoord.xy / iResolution);
}
