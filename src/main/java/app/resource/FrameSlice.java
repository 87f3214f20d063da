/*
 * Colour-replacement settings for a theme; the constructor sets mode 1 with paired colour arrays.
 */
package app.resource;

public class FrameSlice {
	public int mode = -1;
	public int[] fromColors;
	public int[] toColors;
	public int fromColor;
	public int toColor;

	public FrameSlice(int[] fromColors, int[] toColors) {
		this.mode = 1;
		this.fromColors = fromColors;
		this.toColors = toColors;
	}
}
