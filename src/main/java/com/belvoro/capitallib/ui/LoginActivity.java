/*
 * Drives the library sign-in screen. It fills the account fields from saved or typed values, sends
 * the login request on a worker thread, and turns each outcome into screen actions through
 * LoginHandler, which runs on the main thread. On success it saves the account, loads a second
 * login address into the WebView, opens MainActivity and closes this screen. Result 2 opens a
 * details dialog; startinfocomplete submits it and reports back through the same handler messages.
 * The current school lives in SchoolHolder and comes from saved data, the application's
 * ILoginActivity or SelectSchoolActivity.
 */
package com.belvoro.capitallib.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belvoro.capitallib.R;
import com.belvoro.capitallib.BelvoroRoboApplication;
import com.belvoro.capitallib.WebInterfaces;
import com.belvoro.capitallib.bookshelf.BookShelf;
import com.belvoro.capitallib.dao.SaveLoginInfo;
import com.belvoro.capitallib.dao.SqliteSchoolsDao;
import com.belvoro.capitallib.document.LoginResultInfo;
import com.belvoro.capitallib.document.SchoolInfo;
import com.belvoro.capitallib.logic.SchoolHolder;
import com.belvoro.capitallib.util.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own worker Runnable (run calls login), as the click and touch listener for the
 * buttons, and as the editor-action listener for both text fields.
 */
public class LoginActivity extends Activity implements TextView.OnEditorActionListener,
		Runnable, View.OnClickListener, View.OnTouchListener {
	
	/**
	 * 将需要用到用户自定义的操作，定义成接口
	 */
	public static interface ILoginActivity {
		/**
		 * 自定义登录界面中版本名显示的visibility
		 * 
		 * @return 对应View.VISIBLE等
		 */
		int getTvVersionVisibility();

		/**
		 * 自定义获取图书馆信息
		 * 
		 * @return 图书馆信息
		 */
		SchoolInfo getSchoolInfo();
		
		/**
		 * 自定义登录界面中logo的visibility
		 * 
		 * @return 对应View.VISIBLE等
		 */
		int getIvLogoVisiblility();

		/**
		 * 自定义btnLogin是否有按下时的变色效果
		 * 
		 * @return 有变色效果时为true
		 */
		boolean isBtnLoginOnTouchAble();
	}

	private static final String TAG = LoginActivity.class.getSimpleName();
	private EditText etUsername;
	private EditText etPassword;
	private ProgressBar pbWait;
	private WebView wvLogin;
	/**
	 * Username typed before pressing Next or Done on the keyboard; setUsernameAndPasswd prefers it
	 * over the saved one when password is also set.
	 */
	private String username;
	private EditText info_displayname;
	private EditText info_phone;
	private EditText info_mail;
	private Spinner info_spinner;
	/**
	 * Registration code from a login result of 2, later sent back by startinfocomplete to complete
	 * the account.
	 */
	private String regCode = "";
	private TextView info_school;
	private String password;
	/**
	 * Written on the main thread and read by LoginHandler; once true, every handler message only
	 * hides the progress bar. startLogin resets it.
	 */
	private boolean loginFinished = false;
	private Thread loginThread;
	/**
	 * Created in onCreate on the main thread, so messages posted from the login threads are
	 * handled there and may touch views.
	 */
	private LoginHandler handler;
	private Button btnLogin;
	private InputMethodManager imm;
	private SqliteSchoolsDao schoolsDao;
	/**
	 * Spinner choices for how the user receives notices: email or SMS. Their position index is
	 * what startinfocomplete sends.
	 */
	private final static String[] items = { "电子邮件", "手机短信" };
	private EditText etSelectSchools;
	private ArrayAdapter<String> adapter;
	private Button btn_complete;
	private Dialog dg;
	/**
	 * School id used by the last login; startinfocomplete reuses it, so it depends on login having
	 * run first.
	 */
	private int schoolId;
	private ImageView btnBookShelf;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		injectViews();
		// JavaScript is enabled so the page loaded after a successful login can run its scripts.
		wvLogin.getSettings().setJavaScriptEnabled(true);
		wvLogin.setWebViewClient(new WebViewClient());
		wvLogin.setWebChromeClient(new WebChromeClient());
		etUsername.setOnEditorActionListener(this);
		etPassword.setOnEditorActionListener(this);

		// Must exist before setUsernameAndPasswd below, which may start a login that posts to it.
		handler = new LoginHandler();
		schoolsDao = new SqliteSchoolsDao(this);

		getSchoolInfo();
		// May start a login at once if both fields end up filled. onResume calls this again, but
		// startLogin skips a second thread while the first is alive.
		setUsernameAndPasswd();

		if (SchoolHolder.getCurrentSchool() != null) {
			etSelectSchools.setText(SchoolHolder.getCurrentSchool().getName());
		}

		etSelectSchools.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		btnLogin.setOnTouchListener(this);
		btnBookShelf.setOnClickListener(this);
		
		// Both visibilities come from the application's ILoginActivity, so each app built on this
		// library chooses them.
		findViewById(R.id.tvVersion)
				.setVisibility(((BelvoroRoboApplication) getApplication())
						.getILoginActivity().getTvVersionVisibility());
		
		findViewById(R.id.ivLogo)
		.setVisibility(((BelvoroRoboApplication) getApplication())
				.getILoginActivity().getIvLogoVisiblility());
	}

	private void setUsernameAndPasswd() {
		String username = SaveLoginInfo.getUsername(this);
		String password = SaveLoginInfo.getPassword(this);
		// Fields typed in this session win over saved values only when both are non-empty; a
		// single typed field is ignored.
		if (this.username != null && !this.username.equals("")
				&& this.password != null && !this.password.equals("")) {
			username = this.username;
			password = this.password;
		}
		
		// Puts the keyboard on the first empty field: the username if empty, otherwise the
		// password.
		if(username.equals("")) {
			showSoftInputForView(etUsername);
		} else if(password.equals("")) {
			showSoftInputForView(etPassword);
		}
		
		etUsername.setText(username);
		etPassword.setText(password);

		// 用户名和密码在初始化时已经存在，直接进行登录
		if (!username.equals("") && !password.equals("")) {
			startLogin();
		}
	}

	@Override
	protected void onResume() {
		// Reloading here picks up a school or account saved while another screen was shown.
		getSchoolInfo();
		setUsernameAndPasswd();
		super.onResume();
	}

	/**
	 * 已保存学校时读取学校信息
	 */
	protected void getSchoolInfo() {
		// A saved school id of -1 means no school was saved, so the current school is left as is.
		if (SaveLoginInfo.getSchoolId(this) != -1) {
			SchoolHolder.setCurrentSchool(getLocalSchoolInfo());
		}
	}

	/**
	 * 通过ILoginActivity获取当前学校的信息
	 * 
	 * @return 当前学校信息
	 */
	protected SchoolInfo getLocalSchoolInfo() {
		SchoolInfo selectedSchool = ((BelvoroRoboApplication) getApplication()).getILoginActivity().getSchoolInfo();
		return selectedSchool;
	}

	private void injectViews() {
		etUsername = (EditText) findViewById(R.id.etUsername);
		etPassword = (EditText) findViewById(R.id.etPassword);
		pbWait = (ProgressBar) findViewById(R.id.pbLoginWait);
		wvLogin = (WebView) findViewById(R.id.wvLogin);
		etSelectSchools = (EditText) findViewById(R.id.etSelectSchools);
		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnBookShelf = (ImageView) findViewById(R.id.btnBookShelf);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		Log.i(TAG, "actionId:" + actionId + ", event:" + event);
		// Next only records the username and moves focus; Done records both fields and logs in.
		// Returning true marks every action handled.
		if (actionId == EditorInfo.IME_ACTION_NEXT) { // 软键盘中的下一步Action
			username = etUsername.getText().toString();
			etPassword.requestFocus();
		} else if (actionId == EditorInfo.IME_ACTION_DONE) { // 软键盘中的完成Action
			username = etUsername.getText().toString();
			password = etPassword.getText().toString();
			startLogin();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
		return true;
	}

	// 启动登陆线程
	protected void startLogin() {
		// Cleared on every start, so a press after going back or choosing a school still gets its
		// result shown.
		loginFinished = false;
		// Only one login thread runs at a time; a press while one is alive only resets
		// loginFinished.
		if (loginThread == null || !loginThread.isAlive()) {
			Log.e(TAG, "start login thread!");
			// 登录期间禁用书架按钮
			btnBookShelf.setClickable(false);
			loginThread = new Thread(this);
			loginThread.start();
		}
	}

	// 登陆
	private boolean login() {
		
		// Runs on the login thread and talks to the screen only through handler messages. Empty
		// fields are reported before any network request.
		boolean result = false;
		String username = etUsername.getText().toString();
		String password = etPassword.getText().toString();
		if (username.equals("")) { // 用户名为空
			handler.obtainMessage(LoginHandler.UN_NULL).sendToTarget();
		} else if (password.equals("")) { // 密码为空
			handler.obtainMessage(LoginHandler.PSS_NULL).sendToTarget();
		} else {
			// Falls back to the school given by ILoginActivity when none has been chosen or
			// loaded.
			if (SchoolHolder.getCurrentSchool() == null) { // 学校信息为空
				Log.e(TAG, "login and get school info from local");
				SchoolHolder.setCurrentSchool(getLocalSchoolInfo());
			}
				try {
					handler.obtainMessage(LoginHandler.LOGIN_BEGIN).sendToTarget();
					schoolId = SchoolHolder.getCurrentSchool().getId();
					// The parameter string holds the Uri-encoded username and password and is then
					// URL-encoded as a whole, so both are encoded twice before being added to the
					// address.
					String url = String.format(WebInterfaces.LOGIN_URL,
							schoolId)
							+ URLEncoder.encode(
									String.format(WebInterfaces.LOGIN_PARAM,
											schoolId, Uri.encode(username), Uri.encode(password)),
									"UTF-8");
					// 登录参数中含有密码，只记录地址部分
					Log.e(TAG, "login url:" + String.format(WebInterfaces.LOGIN_URL, schoolId));
					LoginResultInfo resultInfo = JsonParser
							.getLoginResultInfo(url);
					// Result 1 is success, 2 asks for more user details, and anything else is a
					// failure whose error code picks the message.
					if (resultInfo.getResult() == 1) // 登录成功
					{
						SaveLoginInfo.saveUserInfo(this, username, password,
								schoolId);
						// Same address pattern as the request above, but with LOGIN_PARAM_PC; the
						// handler loads this one into the WebView.
						String loginUrl = String.format(
								WebInterfaces.LOGIN_URL, schoolId)
								+ URLEncoder
										.encode(String.format(
												WebInterfaces.LOGIN_PARAM_PC,
												schoolId, Uri.encode(username), Uri.encode(password)),
												"UTF-8");
						result = true;
						handler.obtainMessage(LoginHandler.LOGIN_OK, loginUrl).sendToTarget();
					} else if (resultInfo.getResult() == 2) // 需要补全用户信息
					{
						regCode = resultInfo.getRegCode();
						result = true;
						handler.obtainMessage(LoginHandler.COMPLETE_INFO).sendToTarget();
					} else // 登录失败
					{
						String errMsg;
						// Codes 001 to 005 map to fixed messages; any other code is shown as it
						// is.
						if(resultInfo.getErrorCode().equals("001")) { // 借阅证号为空
							errMsg = "借阅证号不能为空";
						} else if(resultInfo.getErrorCode().equals("002")) { // 密码为空
							errMsg = "借阅证密码不能为空";
						} else if(resultInfo.getErrorCode().equals("003")) { // 不存在
							errMsg = "借阅证号不存在";
						} else if(resultInfo.getErrorCode().equals("004")) { // 用户名或密码有误
							errMsg = "借阅证用户名或密码输入有误";
						} else if(resultInfo.getErrorCode().equals("005")) { // 账号在审核中
							errMsg = "您的账号在审核中，请稍候再试！";
						} else { // 未知错误
							errMsg = resultInfo.getErrorCode();
						}
						handler.obtainMessage(LoginHandler.LOGIN_ERROR, errMsg).sendToTarget();
					}
				} catch (IOException e) {
					e.printStackTrace();
					result = true;
				}
		}
		return result;
	}

	private void showSoftInputForView(final EditText edtInput) { // 显示软键盘
		edtInput.requestFocus();
		// The keyboard is toggled 300 ms later on the Timer's own thread, after the focus request
		// above.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		}, 300);
	}

	/**
	 * 信息补全对话框
	 */
	public void infocomplete() {
		// Built fresh on each call. Tapping outside cancels it without sending anything.
		dg = new Dialog(this);
		LayoutInflater inflater = dg.getLayoutInflater();
		View view = inflater.inflate(R.layout.info_complete, null);
		dg.setContentView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		dg.setTitle("用户信息");
		dg.setCanceledOnTouchOutside(true);
		intoinjectViews(dg);

		btn_complete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The request runs on a new thread because it does network work; the dialog closes
				// at once and results come back as handler messages.
				new Thread(new startinfocomplete()).start();
				dg.dismiss();
			}
		});
		dg.show();
	}

	/**
	 * 初始化信息补全组件
	 * 
	 * @param dg 信息补全对话框
	 */
	public void intoinjectViews(Dialog dg) {
		info_displayname = (EditText) dg.findViewById(R.id.info_displayname);
		info_phone = (EditText) dg.findViewById(R.id.info_phone);
		info_mail = (EditText) dg.findViewById(R.id.info_mail);
		info_spinner = (Spinner) dg.findViewById(R.id.info_rcvType);
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, items);
		info_school = (TextView) dg.findViewById(R.id.info_school);
		// Shows the school name currently in the school field of the login screen.
		info_school.setText(etSelectSchools.getText());
		info_spinner.setAdapter(adapter);
		btn_complete = (Button) dg.findViewById(R.id.btn_complete);

	}

	@Override
	public void run() {
		login();

	}

	@Override
	public void onBackPressed() {
		loginFinished = true;
		// Without a MainActivity instance only this screen closes; otherwise both this screen and
		// MainActivity are finished.
		if (MainActivity.context == null) {
			super.onBackPressed();
		} else {
			finish();
			((MainActivity) MainActivity.context).finish();
		}

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnLogin) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
			startLogin();
		} else if (v.getId() == R.id.btnBookShelf) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
			startActivity(new Intent(this, BookShelf.class));
		} else if (v.getId() == R.id.etSelectSchools) {
			onSelectSchoolPressed();
		}
	}

	/**
	 * Turns messages from the login and detail threads into screen changes on the main thread. The
	 * what codes are the constants below.
	 */
	class LoginHandler extends Handler {
		public static final int COMPLETE_INFO = 5;
		public static final int LOGIN_BEGIN = 3;
		public static final int LOGIN_ERROR = 1;
		public static final int LOGIN_OK = 0;
		public static final int PSS_NULL = 6;
		public static final int SCHOOL_NULL = 4;
		public static final int UN_NULL = 2;

		@Override
		public void handleMessage(Message msg) {

			if (loginFinished) {
				pbWait.setVisibility(View.INVISIBLE);
			} else {
				switch (msg.what) {
				// The WebView load starts just before this screen finishes and MainActivity opens.
				case LOGIN_OK:
					btnBookShelf.setClickable(true);
					if (msg.obj != null) {
						wvLogin.loadUrl((String) msg.obj);
					}
					Intent intent = new Intent(LoginActivity.this,
							MainActivity.class);
					startActivity(intent);
					finish();
					break;
				case LOGIN_ERROR:
					btnBookShelf.setClickable(true);
					showErrorDlg((String) msg.obj);
					pbWait.setVisibility(View.INVISIBLE);
					break;
				case UN_NULL:
					btnBookShelf.setClickable(true);
					Toast.makeText(LoginActivity.this, "请输入用户名",
							Toast.LENGTH_SHORT).show();
					showSoftInputForView(etUsername);
					break;
				case LOGIN_BEGIN:
					pbWait.setVisibility(View.VISIBLE);
					break;
				case PSS_NULL:
					btnBookShelf.setClickable(true);
					Toast.makeText(LoginActivity.this, "请输入密码",
							Toast.LENGTH_SHORT).show();
					showSoftInputForView(etPassword);
					break;
				// Only reached after a login result of 2, with regCode already set.
				case COMPLETE_INFO:
					infocomplete(); // 信息补全
					break;
				// Sends the user to school selection, which also sets loginFinished.
				case SCHOOL_NULL:
					btnBookShelf.setClickable(true);
					Toast.makeText(LoginActivity.this, "请检查网络连接",
							Toast.LENGTH_SHORT).show();
					onSelectSchoolPressed();
					break;
				}
			}
		}
	}

	private void showErrorDlg(String msg) {
		new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(msg)
				.setPositiveButton(R.string.yes, null)
				.setNegativeButton(R.string.retry, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startLogin();
					}
				}).create().show();
	}

	protected void onSelectSchoolPressed() {
		Intent intent = new Intent(this, SelectSchoolActivity.class);
		// Request code 0 is what onActivityResult checks for.
		intent.putExtra("selectedId", 1347);
		startActivityForResult(intent, 0);
		// Any login result arriving while the school list is open only hides the progress bar.
		loginFinished = true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null result intent or a missing schoolInfo extra leaves the current school unchanged.
		if (requestCode == 0) { // 选择学校
			if (data == null) {
				Log.i("zj", "onActivityResult: data is null");
			} else {
				SchoolInfo selectedSchool = (SchoolInfo) data
						.getSerializableExtra("schoolInfo");
				if (selectedSchool != null) {
					Log.i("zj", selectedSchool.toString());
					SchoolHolder.setCurrentSchool(selectedSchool);
					etSelectSchools.setText(SchoolHolder.getCurrentSchool()
							.getName());
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The DAO is opened in onCreate and released only here.
		schoolsDao.close();
		super.onDestroy();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// When ILoginActivity allows it, pressing darkens the button by subtracting 50 from red,
		// green and blue, and release or cancel puts back the identity matrix.
		if(((BelvoroRoboApplication) getApplication()).getILoginActivity().isBtnLoginOnTouchAble()){
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.getBackground().setColorFilter(new ColorMatrixColorFilter(new float[] { //
						1, 0, 0, 0, -50, //
								0, 1, 0, 0, -50, //
								0, 0, 1, 0, -50, //
								0, 0, 0, 1, 0 }));
			} else if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {
				v.getBackground().setColorFilter(new ColorMatrixColorFilter(new float[] { //
						1, 0, 0, 0, 0, //
								0, 1, 0, 0, 0, //
								0, 0, 1, 0, 0, //
								0, 0, 0, 1, 0 }));
	}
		}
		// Returning false lets the click listener still receive the press.
		return false;
	}
	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A tap on screen space that no view handles hides the keyboard of the focused field.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			System.out.println("down");
			if(this.getCurrentFocus()!=null&&this.getCurrentFocus().getWindowToken()!=null){
				imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Sends the details dialog's values to the server on a worker thread; it reads the login
	 * fields, regCode and schoolId set by the earlier login.
	 */
	public class startinfocomplete implements Runnable {
		@Override
		public void run() {
			LoginResultInfo completeinfo = JsonParser
					.getCompleteResultInfo(String.format(
							WebInterfaces.LOGIN_COMPLETE, Uri.encode(regCode),
							Uri.encode(etUsername.getText().toString()),
							Uri.encode(etPassword.getText().toString()), schoolId,
							Uri.encode(info_phone.getText().toString()),
							Uri.encode(info_mail.getText().toString()),
							Uri.encode(info_displayname.getText().toString()),
							info_spinner.getSelectedItemPosition(), 0, 15));
			// Success saves the account and ends like a normal login, with a LOGIN_OK carrying the
			// PC login address.
			if (completeinfo.getResult() == 1) {
				if (dg != null) {
					if (dg.isShowing()) {
						dg.dismiss();
					}
				}
				String username = etUsername.getText().toString();
				String password = etPassword.getText().toString();
				SaveLoginInfo.saveUserInfo(LoginActivity.this, username,
						password, schoolId);
				// Stays null if encoding fails; the handler then skips the WebView load but still
				// opens MainActivity.
				String loginUrl = null;
				try {
					loginUrl = String.format(WebInterfaces.LOGIN_URL, schoolId)
							+ URLEncoder.encode(String.format(
									WebInterfaces.LOGIN_PARAM_PC, schoolId,
									Uri.encode(username), Uri.encode(password)), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				handler.obtainMessage(LoginHandler.LOGIN_OK, loginUrl).sendToTarget();
			} else {
				if (dg != null) {
					if (dg.isShowing()) {
						dg.dismiss();
					}
				}
				String errmsg;
				// Codes 001 to 011 map to fixed messages; any other code is shown as it is, in the
				// error dialog whose retry runs startLogin.
				if (completeinfo.getErrorCode().equals("001")) {
					errmsg = "提交参数有误";
				} else if (completeinfo.getErrorCode().equals("002")) {
					errmsg = "借阅证号不能为空";
				} else if (completeinfo.getErrorCode().equals("003")) {
					errmsg = "借阅证密码不能为空";
				} else if (completeinfo.getErrorCode().equals("004")) {
					errmsg = "对不起，您的链接有误";
				} else if (completeinfo.getErrorCode().equals("005")) {
					errmsg = "手机号不能为空";
				} else if (completeinfo.getErrorCode().equals("006")) {
					errmsg = "手机号输入有误";
				} else if (completeinfo.getErrorCode().equals("007")) {
					errmsg = "手机号已经存在";
				} else if (completeinfo.getErrorCode().equals("008")) {
					errmsg = "邮箱不能为空";
				} else if (completeinfo.getErrorCode().equals("009")) {
					errmsg = "您输入的邮箱格式不正确";
				} else if (completeinfo.getErrorCode().equals("010")) {
					errmsg = "个人账号的密码两次输入不一致";
				} else if (completeinfo.getErrorCode().equals("011")) {
					errmsg = "开始时间要小于结束时间";
				} else {
					errmsg = completeinfo.getErrorCode();
				}
				handler.obtainMessage(LoginHandler.LOGIN_ERROR, errmsg).sendToTarget();
			}
		}
	}

}
