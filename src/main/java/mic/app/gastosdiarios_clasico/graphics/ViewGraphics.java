/*
 * The constructor reads the preferences and the static report lists once, so later changes to them
 * only show in a new view. The gesture callbacks change only scale and offsetX and ask for a
 * redraw, and onDraw rebuilds the whole layout from those two values each time. Series and colors
 * are filled in step, so index s of one matches index s of the other. Each series needs at least
 * as many values as there are labels, because onDraw reads series.get(s).get(i) for every label
 * index.
 */
package mic.app.gastosdiarios_clasico.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.fragments.FragmentReportByCategory;
import mic.app.gastosdiarios_clasico.fragments.FragmentReportByDate;
import mic.app.gastosdiarios_clasico.utils.Function;

/**
 * Bar chart of the report named by the "report_type_graph" preference, titled by
 * "report_title_graph". "reports_by_date" draws an income and an expense bar per label of
 * FragmentReportByDate, or only the bar of its type ("report_date_type"); "reports_by_category"
 * draws one bar per category of FragmentReportByCategory, with its amount above it. Dragging
 * moves the bars sideways and pinching makes them wider or narrower.
 */
public class ViewGraphics extends View {

    /**
     * Screen density factor: every size in onDraw is a dp value times this, e.g. 16 dp of padding
     * is 32 px at density 2.
     */
    private final float density;
    private final String title;
    private final List<String> labels;
    /**
     * One value list per bar in a group: one list for the category report, one or two for the date
     * report.
     */
    private final List<List<Double>> series = new ArrayList<>();
    /**
     * Bar color of each series, at the same index as in series.
     */
    private final List<Integer> colors = new ArrayList<>();
    /**
     * Text drawn above each bar; only the category report has it.
     */
    private List<String> amounts = new ArrayList<>();

    private final Paint paintBar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint paintText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    /**
     * Pinch zoom factor, kept between 0.5 and 4 by onScale; it multiplies the bar width and the
     * gap between groups.
     */
    private float scale = 1;
    /**
     * Horizontal shift of the bars in pixels; onDraw clamps it to zero or below.
     */
    private float offsetX = 0;

    public ViewGraphics(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;

        Function func = new Function(context);
        title = func.getSharedPreferences().getString("report_title_graph", "");

        // Any other value, including the empty default, takes the date report branch.
        if (func.getSharedPreferences().getString("report_type_graph", "").equals("reports_by_category")) {
            labels = FragmentReportByCategory.getListCategories();
            amounts = FragmentReportByCategory.getListLabels();
            series.add(FragmentReportByCategory.getListAmounts());
            colors.add(getResources().getColor(R.color.blue_600));
        } else {
            labels = FragmentReportByDate.getListLabels();
            // Tipo del informe: 0 ingresos y gastos, 1 solo ingresos, 2 solo gastos
            int type = func.getSharedPreferences().getInt("report_date_type", 0);
            // Type 0 adds both series with income first, so income is drawn left of expense in
            // each group.
            if (type != 2) {
                series.add(FragmentReportByDate.getListIncomes());
                colors.add(getResources().getColor(R.color.green_600));
            }
            if (type != 1) {
                series.add(FragmentReportByDate.getListExpenses());
                colors.add(getResources().getColor(R.color.red_600));
            }
        }

        paintText.setColor(getResources().getColor(R.color.grey_800));
        setBackgroundColor(getResources().getColor(R.color.white));

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Multiplies the running scale by this gesture step and then clamps it, e.g. scale
                // 3 with factor 1.5 gives 4.5, stored as 4.
                scale = Math.max(0.5f, Math.min(4f, scale * detector.getScaleFactor()));
                invalidate();
                return true;
            }
        });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is positive when the finger moves left, so subtracting it moves the
                // bars with the finger; the range limit is applied at draw time.
                offsetX -= distanceX;
                invalidate();
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, and returning true keeps the rest of the gesture coming
        // to this view.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float padding = 16 * density;
        paintText.setTextSize(18 * density);
        paintText.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(title, padding, padding + paintText.getTextSize(), paintText);

        // Bars start below the title area, which is two paddings plus twice the 18 dp title size.
        float top = 2 * padding + 2 * paintText.getTextSize();
        float bottom = getHeight() - 3 * padding;
        float barWidth = 24 * density * scale;
        // One barWidth per series plus a scaled gap, e.g. at density 1 and scale 1 with two series
        // this is 24*2+16 = 64 px.
        float groupWidth = barWidth * series.size() + padding * scale;

        // Los desplazamientos se limitan para que las barras no salgan de la pantalla
        float contentWidth = groupWidth * labels.size() + 2 * padding;
        // With 10 groups of 64 px the content is 672 px; on a 400 px view offsetX stays within
        // [-272, 0]. When the content fits, the lower bound is 0 and offsetX is forced to 0.
        offsetX = Math.max(Math.min(0, getWidth() - contentWidth), Math.min(0, offsetX));

        double max = 0;
        for (List<Double> values : series) {
            for (double value : values) max = Math.max(max, value);
        }
        // If the data is empty or has no positive value, max would be 0 and the division below
        // would fail; 1 gives every bar zero height instead.
        if (max <= 0) max = 1;

        paintBar.setColor(getResources().getColor(R.color.grey_400));
        canvas.drawLine(padding, bottom, getWidth() - padding, bottom, paintBar);

        paintText.setTextSize(11 * density);
        paintText.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < labels.size(); i++) {
            float left = padding + offsetX + i * groupWidth;
            for (int s = 0; s < series.size(); s++) {
                // Negative values draw with zero height, and the largest value fills the whole
                // span from top to bottom.
                float height = (float) (Math.max(0, series.get(s).get(i)) / max) * (bottom - top);
                float x = left + s * barWidth;
                paintBar.setColor(colors.get(s));
                canvas.drawRect(x, bottom - height, x + barWidth, bottom, paintBar);
                // Only the category report fills amounts, so the date report draws no numbers; the
                // text sits 4 dp above the top of the bar.
                if (i < amounts.size()) {
                    canvas.drawText(amounts.get(i), x + barWidth / 2, bottom - height - 4 * density, paintText);
                }
            }
            // Labels wider than one group are cut with an ellipsis so they don't run into the next
            // group.
            CharSequence label = TextUtils.ellipsize(labels.get(i), paintText, groupWidth, TextUtils.TruncateAt.END);
            // Centered under the group's bars, not under the bars plus the gap.
            canvas.drawText(label, 0, label.length(), left + barWidth * series.size() / 2, bottom + padding, paintText);
        }
    }
}
