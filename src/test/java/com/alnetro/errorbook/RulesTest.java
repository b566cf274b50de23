/*
 * Checks the static rules the screens rely on, run under Robolectric so the Android and org.json
 * classes they use work: BookScreen's date labels, subject names and analysis flags, when
 * ApiClient.Failure ends the session, and how Media.selection caps a pick.
 */
package com.alnetro.errorbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: dates, subjects, analysis states, session expiry and picks. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void relativeDatesNameTodayYesterdayAndOlderDays() {
        // 09:05 today; relative must accept both a fraction of a second and plain seconds after
        // it.
        LocalDateTime now = LocalDate.now().atTime(9, 5);
        assertEquals("今天 09:05", BookScreen.relative(now + ":00.123"));
        assertEquals("昨天 09:05", BookScreen.relative(now.minusDays(1) + ":00"));
        LocalDateTime old = now.minusYears(1);
        assertEquals(old.getYear() + "年" + old.getMonthValue() + "月" + old.getDayOfMonth() + "日",
                BookScreen.relative(old + ":00"));
        // Text that is not a time comes back unchanged.
        assertEquals("不是时间", BookScreen.relative("不是时间"));
    }

    @Test
    public void subjectNamesKeepTheServersOrderAndDropOtherUnlessAsked() throws Exception {
        // Mixes a plain code, a code with its name, OTHER and an empty code: names must follow the
        // server's order, drop the empty code, drop OTHER unless asked, and still name a plain
        // code such as ENGLISH.
        JSONArray subjects = new JSONArray().put("ENGLISH").put(new JSONObject().put("code", "MATH").put("name", "数学"))
                .put("OTHER").put("");
        Map<String, String> names = BookScreen.subjectNames(subjects, false);
        assertEquals(List.of("ENGLISH", "MATH"), List.copyOf(names.keySet()));
        assertEquals("英语", names.get("ENGLISH"));
        assertTrue(BookScreen.subjectNames(subjects, true).containsKey("OTHER"));
    }

    @Test
    public void analysisIsPendingUntilItSettles() throws Exception {
        assertTrue(BookScreen.pending(new JSONObject().put("analyseStatus", "PROCESSING")));
        assertFalse(BookScreen.pending(new JSONObject().put("analyseStatus", "FAILED")));
        assertTrue(BookScreen.isOrdinary(new JSONObject().put("imageType", "ORDINARY")));
        assertFalse(BookScreen.isOrdinary(new JSONObject().put("imageType", "QUESTION")));
    }

    @Test
    public void onlyAnAuthenticatedAuthRequiredRefusalExpiresTheSession() {
        // Only status 401 with AUTH_REQUIRED and the last flag true ends the session; a different
        // status or a false flag does not.
        assertTrue(new ApiClient.Failure(401, "AUTH_REQUIRED", "", true).sessionExpired());
        assertFalse(new ApiClient.Failure(401, "AUTH_REQUIRED", "", false).sessionExpired());
        assertFalse(new ApiClient.Failure(403, "AUTH_REQUIRED", "", true).sessionExpired());
    }

    @Test
    public void albumSelectionIsCappedAtTheRoomLeft() {
        ClipData clip = ClipData.newRawUri("", Uri.parse("file:///a.jpg"));
        clip.addItem(new ClipData.Item(Uri.parse("file:///b.jpg")));
        clip.addItem(new ClipData.Item(Uri.parse("file:///c.jpg")));
        Intent several = new Intent();
        several.setClipData(clip);
        // Three picks with room for 2 give 2; room 0 gives none even for a single data Uri; a null
        // intent gives an empty list.
        assertEquals(2, Media.selection(several, 2).size());
        assertEquals(0, Media.selection(new Intent().setData(Uri.parse("file:///a.jpg")), 0).size());
        assertEquals(0, Media.selection(null, 5).size());
    }
}
