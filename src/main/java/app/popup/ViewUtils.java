/*
 * Static helpers for the popup package: finding the usable screen area, turning a touch-down event
 * into a matching up event, and two in-place rewrites of HTML held in a StringBuilder. The HTML
 * helpers change and return the same builder they receive, so the caller's builder reflects the
 * edits.
 */
package app.popup;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.lang.reflect.Method;

public abstract class ViewUtils {

    public static Rect getUsableScreenRect(Context context) {
        Display display = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int screenHeight = metrics.heightPixels;
        int screenWidth = metrics.widthPixels;

        // screenHeight から ソフトナビゲーションバーの高さを引いた領域が利用可能
        boolean hasVirtualKey = (int) (Math.min(screenHeight, screenWidth) / metrics.density) > 600
                ? false
                : true;
        // 25 dp converted to pixels and rounded up, for example ceil(2.0 * 25) = 50 px, so the
        // 720x1280 example yields Rect(0, 0, 720, 1230).
        int bottomPadding = hasVirtualKey
                ? (int) Math.ceil(metrics.density * 25) // ソフトナビゲーションバーの高さ
                : 0;

        return new Rect(0, 0, screenWidth, screenHeight - bottomPadding);
    }

    /**
     * MotionEvent.ACTION_DOWN で生成した event を複製して Action を ACTION_UP にしたものを返す
     */
    static MotionEvent copyAsUpEvent(MotionEvent event) {
        MotionEvent result;
        try {
            Class<?>[] paramTypes = { MotionEvent.class };
            // Looks up obtainNoHistory reflectively; any failure in lookup or invoke falls through
            // to MotionEvent.obtain, which copies the event including its history.
            Method method = MotionEvent.class.getMethod("obtainNoHistory", paramTypes);
            result = (MotionEvent) method.invoke(null, event);
        } catch (Exception e) {
            result = MotionEvent.obtain(event);
        }
        // Only the action changes, so the up event keeps the down event's time and coordinates.
        result.setAction(MotionEvent.ACTION_UP);

        return result;
    }

    /**
     * img タグの中の alt=" の中身をタグ後に自然な形で挿入します。
     * @param html 変換するHTML
     * @return 変換したHTML
     */
    public static StringBuilder insertImageAltText(StringBuilder html) {
        int i = html.indexOf("<img ");
        // j is the first "/>" at or after the current "<img ", which is treated as that tag's end.
        int j = html.indexOf("/>", i);

        while(i != -1 && j != -1) {
            int a = html.indexOf("alt=\"", i);
            // Only an alt=" found before the tag's "/>" belongs to this tag. For <img alt="cat"/>
            // the text cat is inserted right after "/>", giving <img alt="cat"/>cat.
            if (a != -1 && a < j) {
                int k = a + "alt=\"".length();
                int l = html.indexOf("\"", k);
                String alt = html.substring(k, l);
                // The insertion lies after j, so i stays valid. Searching again from i + 1 moves
                // on to the next img tag.
                html.insert(j + "/>".length(), alt);
            }

            i = html.indexOf("<img ", i + 1);
            j = html.indexOf("/>", i);
        }
        return html;
    }

    /**
     * すべての < > で囲まれたタグを削除します
     * @param text 変換するHTML
     * @return 変換したHTML
     */
    public static StringBuilder stripTags(StringBuilder text) {
        int i = text.indexOf("<");
        int j = text.indexOf(">", i);

        while(i != -1 && j != -1){
            // Removes from "<" through the matching ">" inclusive; for a<b>c the result is ac.
            text.replace(i,j+1,"");
            // The search restarts at i because the removal shifted the following text left onto
            // that index. A "<" with no later ">" ends the loop and stays in the text.
            i = text.indexOf("<", i);
            j = text.indexOf(">", i);
        }

        return text;
    }
}
