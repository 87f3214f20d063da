package app.resource;

public class FrameSlice {
	public int mode = -1;
	public int[] xPoints;
	public int[] yPoints;
	public int originX;
	public int originY;

	/**
	 * mode defaults to -1. This constructor sets 1 and keeps both arrays by reference.
	 */
	public FrameSlice(int[] xPoints, int[] yPoints) {
		this.mode = 1;
		this.xPoints = xPoints;
		this.yPoints = yPoints;
	}
}
