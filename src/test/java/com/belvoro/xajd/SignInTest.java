/*
 * Robolectric tests that fill the login screen, press its login button and check the outcome. The
 * outcomes covered are a toast for each empty field, error dialogs carrying the server's message,
 * and the start of MainActivity with the username and school id saved through SaveLoginInfo. Each
 * test gets a running server and a freshly launched login activity, and noSchool clears the static
 * school in SchoolHolder afterwards. Results arrive asynchronously, so each is awaited through
 * AppDriver.waitFor on a Robolectric shadow (toast, dialog or started activity) before it is
 * asserted. The school test also opens the school list from its intent and feeds its result back
 * to the login screen.
 */
package com.belvoro.xajd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belvoro.capitallib.R;
import com.belvoro.capitallib.dao.SaveLoginInfo;
import com.belvoro.capitallib.dao.SqliteSchoolsDao;
import com.belvoro.capitallib.document.SchoolInfo;
import com.belvoro.capitallib.logic.SchoolHolder;
import com.belvoro.capitallib.ui.MainActivity;
import com.belvoro.capitallib.ui.SelectSchoolActivity;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Signing in (J2) and choosing the school (J3), from the launcher, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	/**
	 * The launcher activity under test, replaced before each test; press, errorDialog and the
	 * assertions on started activities and saved login all read from it.
	 */
	private Activity login;

	@Before
	public void launch() throws Exception {
		// The server is started before the launch, so the login screen can reach it from the first
		// request on.
		AppDriver.startServer();
		login = AppDriver.launch();
	}

	/** The school chosen stays in the process; the next test starts as a new process does. */
	@After
	public void noSchool() {
		// SchoolHolder keeps the school in static state; without this reset a school picked in one
		// test would carry into the next test's login.
		SchoolHolder.setCurrentSchool(null);
	}

	/**
	 * Strings go in exactly as given, so an empty string reaches the screen's own empty-field
	 * check.
	 */
	private void press(String user, String password) {
		((EditText) login.findViewById(R.id.etUsername)).setText(user);
		((EditText) login.findViewById(R.id.etPassword)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
	}

	/** The error dialog the login shows next, or fails. */
	private AlertDialog errorDialog(AlertDialog before) {
		// Comparing with before by identity tells a newly shown dialog from the one already seen
		// after a retry; with null, any dialog counts.
		AppDriver.waitFor("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		// AlertDialog has no public getter for its message, so it is read through the Robolectric
		// shadow.
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void anEmptyFieldIsToldAndNothingIsSent() {
		press("", "pass01");
		// The username is empty here, so the first toast must be the one that asks for it.
		AppDriver.waitFor("a toast", () -> ShadowToast.getLatestToast() != null);
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
		press("reader01", "");
		// The wait is on the exact text, because the first toast stays the latest until the second
		// one appears.
		AppDriver.waitFor("the second toast", () -> "请输入密码".equals(ShadowToast.getTextOfLatestToast()));
		// Neither attempt may start another screen.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void aRefusedLoginShowsTheServersReasonAndRetries() {
		press("reader01", "wrong");
		AlertDialog dialog = errorDialog(null);
		assertEquals("借阅证用户名或密码输入有误", message(dialog));
		((EditText) login.findViewById(R.id.etUsername)).setText("nobody");
		// The username was changed before the retry, so the retry sends "nobody" and must bring a
		// second, different dialog.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // retry
		dialog = errorDialog(dialog);
		assertEquals("借阅证号不存在", message(dialog));
		// A third account, refused with yet another server message, through a fresh press rather
		// than the dialog.
		press("reader03", "pass03");
		assertEquals("您的账号在审核中，请稍候再试！", message(errorDialog(dialog)));
		assertNull(shadowOf(login).getNextStartedActivity());
		// A refused login saves nothing, so the stored username reads back as an empty string.
		assertEquals("", SaveLoginInfo.getUsername(login));
	}

	@Test
	public void aRightLoginIsSavedAndSignsInAgainAtTheNextStart() {
		press("reader01", "pass01");
		AppDriver.waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
		assertEquals("reader01", SaveLoginInfo.getUsername(login));
		// With no school picked, the saved school id is 63; the school test below expects 1347
		// after picking one.
		assertEquals(63, SaveLoginInfo.getSchoolId(login));

		// A second launch with the saved login reaches the main screen with no press at all.
		Activity again = AppDriver.launch();
		AppDriver.waitFor("the main screen again", () -> shadowOf(again).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aUserWhoMustCompleteHisInfoDoesSoAndIsSignedIn() {
		press("reader 02", "pass+02"); // a space and a '+' reach the server as typed
		AppDriver.waitFor("the info dialog", () -> ShadowDialog.getLatestDialog() != null);
		// The mail has no dot after the '@' part, and the server refuses it with a format message.
		complete("13800000002", "reader02@example");
		AlertDialog error = errorDialog(null);
		assertEquals("您输入的邮箱格式不正确", message(error));

		error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // retry: the info dialog again
		// The current dialog is kept so the wait below can tell the reopened info dialog from it.
		Dialog first = ShadowDialog.getLatestDialog();
		AppDriver.waitFor("the info dialog again", () -> ShadowDialog.getLatestDialog() != first);
		complete("13800000002", "reader02@example.invalid");
		AppDriver.waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// The saved username keeps its space, as typed.
		assertEquals("reader 02", SaveLoginInfo.getUsername(login));
	}

	private void complete(String phone, String mail) {
		// Callers must have waited for the info dialog first, since this takes whichever dialog
		// was shown last.
		Dialog info = ShadowDialog.getLatestDialog();
		((EditText) info.findViewById(R.id.info_displayname)).setText("Reader Two");
		((EditText) info.findViewById(R.id.info_phone)).setText(phone);
		((EditText) info.findViewById(R.id.info_mail)).setText(mail);
		info.findViewById(R.id.btn_complete).performClick();
	}

	@Test
	public void theSchoolFieldOpensTheSchoolListWhichReturnsTheSchool() throws Exception {
		login.findViewById(R.id.etSelectSchools).performClick();
		// The school field starts SelectSchoolActivity for a result; the intent is kept to hand
		// back with the result later.
		Intent open = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(SelectSchoolActivity.class.getName(), open.getComponent().getClassName());
		// The same start also sits in the plain started-activities queue; removing it here lets
		// the later peek see only the main screen's start.
		shadowOf(login).getNextStartedActivity();
		Activity schools = AppDriver.open(open);
		// Its list and result are read only once the school activity is finishing.
		AppDriver.waitFor("the school picked", schools::isFinishing);

		// the list, by the first letter of the names' pinyin: a title row, then its schools
		LinearLayout letters = schools.findViewById(R.id.llLetters);
		StringBuilder index = new StringBuilder();
		for (int i = 0; i < letters.getChildCount(); i++)
			index.append(((Button) letters.getChildAt(i)).getText());
		// One letter button per initial present: B, D, E and S.
		assertEquals("BDES", index.toString());
		ListView list = schools.findViewById(R.id.lvSchools);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
			// Title rows carry no schoolInfo and show their pinyin letter; school rows show the
			// school's name, giving letter, then its schools.
			rows.append(row.get("schoolInfo") == null ? row.get("pinyin") : ((SchoolInfo) row.get("schoolInfo")).getName()).append('|');
		}
		assertEquals("B|北方大学|D|东海学院|E|Example Institution|S|示例学院|", rows.toString());
		// The DAO holds the same 4 schools the list shows.
		assertEquals(4, new SqliteSchoolsDao(schools).getAll().size());

		Intent result = shadowOf(schools).getResultIntent();
		// The result goes back to the login screen with the original intent and code, as the
		// framework would deliver it.
		shadowOf(login).receiveResult(open, shadowOf(schools).getResultCode(), result);
		assertEquals("Example Institution", ((EditText) login.findViewById(R.id.etSelectSchools)).getText().toString());
		press("reader01", "pass01");
		AppDriver.waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
		// After the pick, the saved school id is the chosen school's, 1347 instead of the default
		// 63.
		assertEquals(1347, SaveLoginInfo.getSchoolId(login));
	}
}
