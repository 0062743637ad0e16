import java.util.TimerTask;

/**
 * One-shot task that schedules a fresh instance on each run, because a TimerTask cannot be
 * scheduled twice.
 */
final class CursorBlinkTask extends TimerTask {

  /**
   * The canvas which will be notified to draw.
   */
  private final ImageViewer canvas;

  /**
   * Creates the task associated with the given <code>canvas</code>.
   *
   * @param canvas The canvas to paint.
   */
  CursorBlinkTask(ImageViewer canvas) {
    this.canvas = canvas;
  }

  /**
   * Toggles the cursor state, redraws accordingly, and schedules itself
   * to run again.
   */
  public final void run() {
    if (ImageViewer.isCursorShown(canvas)) {
      ImageViewer.setCursorShown(canvas, false);
      // Hiding relies on a full repaint without the cursor; showing draws only the cursor.
      canvas.repaint();
    } else {
      ImageViewer.setCursorShown(canvas, true);
      ImageViewer.drawCursor(canvas);
    }
    ImageViewer.getTimer(canvas).schedule(new CursorBlinkTask(canvas), ImageViewer.getBlinkDelay(canvas));
  }
}
