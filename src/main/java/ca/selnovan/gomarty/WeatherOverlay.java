/*
 * Draws animated weather over the map from a JSON observation: a night tint, rain or snow streaks,
 * fog bands and wind streaks. setWeather stores the fields and invalidates. onDraw derives every
 * position from uptime, so no per-particle state exists, and it requests another frame only while
 * an animated effect is active. Cleared data, or data older than 90 minutes, draws nothing and
 * ends the frame loop.
 */
package ca.selnovan.gomarty;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import org.json.JSONObject;

/** Lightweight, applied-in-place driving effects that preserve the map layout. */
public final class WeatherOverlay extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String condition = "clear"; private float wind = 0; private boolean night = false;
    private long updated = 0;

    /**
     * The overlay never takes touches and is hidden from accessibility; a hardware layer backs its
     * per-frame redraws.
     */
    public WeatherOverlay(Context context) { super(context); setClickable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setLayerType(LAYER_TYPE_HARDWARE, null); }

    public void setWeather(JSONObject value) {
        condition = value.optString("condition", "clear"); wind = (float) value.optDouble("wind_kmh", 0);
        // observed_at is in seconds and is converted to ms; when it is missing the result is 0,
        // which onDraw treats as no data.
        night = !value.optBoolean("is_day", true); updated = value.optLong("observed_at") * 1000L;
        invalidate(); }
    /**
     * night is left as is, but updated 0 stops all drawing.
     */
    public void clearWeather() { condition = "clear"; wind = 0; updated = 0; invalidate(); }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c); int w = getWidth(), h = getHeight();
        float d = getResources().getDisplayMetrics().density; double t = SystemClock.uptimeMillis() / 1000.0;
        // 90 × 60,000 = 5,400,000 ms staleness limit.
        if (updated == 0 || System.currentTimeMillis() - updated > 90 * 60_000) return;
        // The tint fades from stronger alpha at the top to fainter at the bottom.
        if (night) { paint.setShader(new LinearGradient(0,0,0,h,
                new int[]{0x4206152b,0x100b1630}, null, Shader.TileMode.CLAMP));
            c.drawRect(0,0,w,h,paint); paint.setShader(null); }

        boolean snow = condition.equals("snow"), rainy = condition.equals("rain") || condition.equals("thunderstorm");
        if (rainy || snow) {
            int count = snow ? 38 : 52; paint.setStrokeWidth((snow ? 1.0f : .75f) * d);
            for (int i = 0; i < count; i++) {
                // x depends only on index and time, wrapped in w + 30; for example, i = 1 and t =
                // 0 give about 137.7 + 5.0 = 142.7 px.
                float x = (float)((i * 137.7 + t * (snow ? wind * .45 : wind * .8) + Math.sin(t + i) * 6) % (w + 30));
                // y wraps in h + 50 and shifts up 25 px so particles enter above the top; every
                // third index falls 1, 1.15 or 1.3 times as fast.
                float y = (float)((i * 93.1 + t * (snow ? 24 : 155) * (1 + (i % 3) * .15)) % (h + 50)) - 25;
                paint.setColor(snow ? 0xa5eef7ff : 0x659bcde0);
                if (snow) c.drawCircle(x, y, (1.2f + (i % 3) * .45f) * d, paint);
                else c.drawLine(x, y, x + Math.min(wind,35) * .18f, y + 12 * d, paint);
            }
        }
        if (condition.equals("fog")) {
            for (int i = 0; i < 3; i++) {
                // Three bands centred at 20%, 52% and 84% of the height drift by up to 8%.
                float y = (float)((i * .32 + .2) * h + Math.sin(t * .16 + i) * h * .08);
                paint.setShader(new LinearGradient(0,y - h*.18f,0,y + h*.18f, new int[]{0x00d0dce5,0x54d0dce5,0x00d0dce5}, null, Shader.TileMode.CLAMP));
                c.drawRect(0, y - h*.18f, w, y + h*.18f, paint);
            }
            paint.setShader(null);
        }
        // Streaks appear at 25 km/h or more.
        if (wind >= 25) { paint.setColor(0x487ecdbd); paint.setStrokeWidth(1*d);
            for (int i=0;i<7;i++) { float x=(float)((i*127 + t*48) % (w+90)) - 90, y=h*(i+1)/8f+(float)Math.sin(t*.4+i)*7;
                c.drawLine(x,y,x + 50*d,y - 3*d,paint); } }
        // A night tint on its own needs no further frames.
        if (rainy || snow || condition.equals("fog") || wind >= 25) postInvalidateOnAnimation();
    }
}
