/*
 * Tests text editing through NativeAndroid.editText and the soft keyboard. startEditingText fills
 * the field with its initial text, maps the type and action names to input-type and IME-action
 * flags, and reports the text through onEditedTextChange. Every later change to the field, whether
 * typed or set, is reported with the whole text, and the action key is reported through
 * onEditedTextReturn. Focus and keyboard state are read from the view and the shadow
 * InputMethodManager. stopEditingText ends both the focus and the reports; a second start only
 * traces an error, and a touch on the game view brings focus and the keyboard back.
 */
package ceramic.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import org.haxe.extension.Extension;
import org.junit.Test;

/** Job 5: text input through the hidden field and the soft keyboard. */
public class TextInputTest extends HostTestCase
{
    @Test
    public void editsTextAndReportsChangesAndReturn()
    {
        start();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // "Email" and "Go" are checked below against the email-address variation and
        // IME_ACTION_GO, each through its mask, since the field carries other flags as well.
        NativeAndroid.startEditingText("abc", "Email", "Go");
        assertEquals("[\"abc\"]", await("onEditedTextChange"));
        advance(100);
        assertTrue(NativeAndroid.editText.hasFocus());
        assertTrue(shadowOf(imm).isSoftInputVisible());
        assertEquals(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, NativeAndroid.editText.getInputType() & InputType.TYPE_MASK_VARIATION);
        assertEquals(EditorInfo.IME_ACTION_GO, NativeAndroid.editText.getImeOptions() & EditorInfo.IME_MASK_ACTION);

        // An edit made directly on the field stands for typing, and it is reported as the full
        // text "abcd", not the appended part.
        NativeAndroid.editText.append("d");
        assertEquals("[\"abcd\"]", await("onEditedTextChange"));
        NativeAndroid.setEditedText("xyz");
        assertEquals("[\"xyz\"]", await("onEditedTextChange"));
        // Sending the action that was asked for is what brings onEditedTextReturn.
        NativeAndroid.editText.onEditorAction(EditorInfo.IME_ACTION_GO);
        await("onEditedTextReturn");

        NativeAndroid.stopEditingText();
        advance(0);
        assertFalse(NativeAndroid.editText.hasFocus());
        assertFalse(shadowOf(imm).isSoftInputVisible());
        // After the stop, setting the text must bring no report.
        NativeAndroid.setEditedText("ignored");
        assertNoCall("onEditedTextChange");
    }

    @Test
    public void secondStartTracesAnErrorAndTouchAsksForTheKeyboardAgain()
    {
        start();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        NativeAndroid.startEditingText("", "Default", "Done");
        NativeAndroid.startEditingText("again", "Default", "Done");
        assertEquals("Error: can't start editing text, already editing text.", await("onTrace"));
        // Only the first start reports its text, the empty string; the second start neither
        // replaces it nor reports "again".
        assertEquals("[\"\"]", await("onEditedTextChange"));
        assertNoCall("onEditedTextChange");

        advance(100);
        // The keyboard and focus are dropped by hand, as if the user had closed them, so the touch
        // below has something to restore.
        imm.hideSoftInputFromWindow(NativeAndroid.editText.getWindowToken(), 0);
        NativeAndroid.editText.clearFocus();
        long now = android.os.SystemClock.uptimeMillis();
        // An ACTION_UP at (1, 1) on the game view goes through the view's touch listener to
        // NativeAndroid.onMainViewTouchEvent, which must ask for focus and the keyboard again
        // while editing.
        Extension.mainView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        advance(500);
        assertTrue(NativeAndroid.editText.hasFocus());
        assertTrue(shadowOf(imm).isSoftInputVisible());
    }
}
