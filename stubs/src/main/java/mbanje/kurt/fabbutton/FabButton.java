/*
 * Each setter stores its flag and redraws. onDraw turns progress into a white arc of progress ×
 * 3.6 degrees from the top, so 50 gives 180, or a fixed quarter turn while indeterminate.
 */
package mbanje.kurt.fabbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the FabButton progress button library, which no registry serves: a solid circle
 * whose colour tells idle (grey), in progress (blue) and done (green) apart, with the progress
 * drawn as a white ring over it. Only the members the issue card calls.
 */
public class FabButton extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private float progress;
    private boolean indeterminate;
    private boolean showRing;
    private boolean completed;

    public FabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        invalidate();
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    /** Shows or hides the progress ring. */
    public void showProgress(boolean show) {
        showRing = show;
        invalidate();
    }

    /** The progress is complete. */
    public void onProgressCompleted() {
        completed = true;
        progress = 100;
        invalidate();
    }

    /** Back to the idle icon. */
    public void resetIcon() {
        completed = false;
        indeterminate = false;
        showRing = false;
        progress = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(completed ? Color.rgb(46, 160, 67) : showRing ? Color.rgb(33, 110, 220) : Color.GRAY);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        if (showRing) {
            float stroke = radius / 5;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setColor(Color.WHITE);
            ring.set(stroke, stroke, 2 * radius - stroke, 2 * radius - stroke);
            ring.offset(getWidth() / 2f - radius, getHeight() / 2f - radius);
            canvas.drawArc(ring, -90, indeterminate ? 90 : progress * 3.6f, false, paint);
        }
    }
}
