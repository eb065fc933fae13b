/*
 * Acts as the application object. Before the injector is built, it fills ConstantModule with
 * paths, actions and content URIs, then contributes the modules. These include a per-install
 * random value kept in shared preferences and an id hashed from the Wi-Fi MAC address or the
 * telephony device id. After startup it unpacks bundled resource archives onto external storage on
 * a background thread when the stored version is older than the packaged one. It also records the
 * app version and fetches an update XML on another thread. It hands screens small callback objects
 * that fix their layout choices and the preset school.
 */
package com.belvoro.capitallib;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.elnoren.ReaderApplication;
import com.elnoren.download.BookDownloadModule;
import com.elnoren.http.HttpModule;
import com.elnoren.other.document.Global;
import com.elnoren.other.util.ConstantModule;
import com.elnoren.pathserver.PathServerModule;
import com.elnoren.reader.ReaderModule;
import com.elnoren.util.DownloadData;
import com.google.inject.AbstractModule;
import com.google.inject.name.Names;
import com.belvoro.capitallib.document.SchoolInfo;
import com.belvoro.capitallib.logic.SchoolHolder;
import com.belvoro.capitallib.ui.HomeActivity;
import com.belvoro.capitallib.ui.LoginActivity;
import com.belvoro.capitallib.ui.MainActivity;
import com.belvoro.capitallib.ui.PersonalCenter;
import com.belvoro.capitallib.ui.WebViewer;
import com.belvoro.capitallib.util.updateXmlHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.util.EncodingUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import roboguice.config.AbstractAndroidModule;
import roboguice.inject.SharedPreferencesName;

public class BelvoroRoboApplication extends ReaderApplication {
	
	/**
	 * Built once when the class loads by appending the device model, SDK string and release in
	 * parentheses; it is separate from ConstantModule.USER_AGENT, which initGlobalVariables sets
	 * to a fixed string.
	 */
	public static final String USER_AGENT =  "SSREADER/3.9.4.2010_ANDROID_2.2("
			+ Build.MODEL + "," + Build.VERSION.SDK
			+ "," + Build.VERSION.RELEASE + ")";

	@Override
	public void onCreate() {
		// Sets ConstantModule before super.onCreate() builds the injector from it. On a device the
		// provider has set it already; a host may create the provider only later.
		initGlobalVariables();
		super.onCreate();
		
		// These steps do not wait for each other: unZipFontFile and checkUpdate start threads, so
		// onCreate returns before unpacking or the update check finishes.
		unZipFontFile();
		initGlobal();
		checkUpdate();
	}
				
	/**
	 * ConstantModule's static fields are process-wide, so other components see whatever this
	 * assigns. A subclass can override the method to point them at its own package, folders and
	 * providers.
	 */
	protected void initGlobalVariables() {
		ConstantModule.isLibrary = false;
		// BelvoroModule's bindings and the unzip targets below are all derived from this folder.
		ConstantModule.homeFolder = new File(Environment.getExternalStorageDirectory(), "elnoren/iLibrary");
		ConstantModule.USER_AGENT = "SSREADER/3.9.4.2010_ANDROID_2.6";
		ConstantModule.SS_VER = "android2.2_SSREADER/4.0.0.0001";
		
		ConstantModule.ReaderExAction = "com.elnoren.reader.ReaderEx";
        ConstantModule.packageName = "com.belvoro.capitallib";
        ConstantModule.RebootActivityName = "com.belvoro.capitallib.ui.LoginActivity";
        ConstantModule.USER_ROOT_DIR = Environment
				.getExternalStorageDirectory() + "/elnoren/iCapitalLibrary/Users/";
        ConstantModule.PathRequestActivityAction = "com.elnoren.pathserver.PathRequestActivity";
		ConstantModule.BookShelfAction = "com.belvoro.capitallib.bookshelf.BookShelf";
		ConstantModule.HttpServerAction = "com.belvoro.capitallib.HttpAsyncService";
		ConstantModule.BookDownloadManagerAction = "com.belvoro.capitallib.SsreaderBookDownloadManager";
		ConstantModule.HostActivityAction = "com.belvoro.capitallib.ui.LocalResourceHostActivity";
		ConstantModule.SettingsActivityAction = "com.elnoren.widget.SettingsActivity";
		ConstantModule.SettingsActivityItemAccount = 0;
		// The authority in these URIs equals ProviderPackage below, which is where
		// BooksProviderModel registers its books and book/# paths.
		ConstantModule.BooksProviderModel_ALL_BOOKS_URI = Uri.parse("content://com.belvoro.capitallib.dao/books");
		ConstantModule.BooksProviderModel_BOOK_BY_ID_URI = Uri.parse("content://com.belvoro.capitallib.dao/book/");
		ConstantModule.ProviderPackage = "com.belvoro.capitallib.dao";
		ConstantModule.ShlefProviderModel_ALL_BOOKS_URI_S = Uri.parse("content://com.belvoro.capitallib.dao/shelf/simple/books");
                ConstantModule.ShlefProviderModel_BOOK_BY_ID_URI_S = Uri.parse("content://com.belvoro.capitallib.dao/shelf/simple/book/");
		ConstantModule.ShlefProviderModel_ALL_BOOKS_URI = Uri.parse("content://com.belvoro.capitallib.dao/shelf/books");
		ConstantModule.ShlefProviderModel_BOOK_BY_ID_URI = Uri.parse("content://com.belvoro.capitallib.dao/shelf/book/");
	}

	@Override
	protected void addApplicationModules(List<com.google.inject.Module> modules) {
		// The parent's modules go first. addSuperModule then lets a subclass swap in its own
		// module before the shared feature modules are appended.
		super.addApplicationModules(modules);
		addSuperModule(modules);
		modules.add(new ReaderModule());
		modules.add(new PathServerModule());
		modules.add(new HttpModule());
        modules.add(new BookDownloadModule());
        modules.add(new uniqueIdModule());
        modules.add(BelvoroModule.createModule(BitmapFactory.decodeResource(getResources(), R.drawable.default_cover)));
        
        SharedPreferences preferences = getSharedPreferences("ssreader", MODE_PRIVATE);
        // A value of 0 means "not yet generated". The loop redraws until it gets a non-zero int,
        // so the stored value is non-zero and stays fixed across launches. For example, the first
        // launch reads 0, draws -12345 and commits it; later launches read -12345 and skip the
        // block.
        int HDDINFO = preferences.getInt("HDDINFO", 0);
        if(HDDINFO == 0) {
            Random r = new Random(System.nanoTime());
            while(HDDINFO == 0) {
                HDDINFO = r.nextInt();
            }
            // commit writes synchronously, so the value is saved before the injector is built from
            // these modules.
            preferences.edit().putInt("HDDINFO", HDDINFO).commit();
        }
        
        // Copied into a final local so that the anonymous module can capture it.
        final int _HDDINFO = HDDINFO;
        modules.add(new AbstractModule() {
            
            @Override
            protected void configure() {
                bindConstant().annotatedWith(Names.named("HDDINFO")).to(_HDDINFO);
                // Makes injected SharedPreferences use the same ssreader file that holds HDDINFO.
                bindConstant().annotatedWith(SharedPreferencesName.class).to("ssreader");
            }
        });
	}
	
	/**
	 * Overridable hook so a subclass can register a different module in place of BelvoroModule.
	 */
	protected void addSuperModule(List<com.google.inject.Module> modules) {
		modules.add(new BelvoroModule());
	}
	
	/**
	 * An inner class, so its configure can call the enclosing application's getUniqueId; the id is
	 * computed once, when the injector configures this module.
	 */
	class uniqueIdModule extends AbstractAndroidModule {

	    @Override
	    protected void configure() {
	        bind(String.class).annotatedWith(Names.named("uniqueId")).toInstance(getUniqueId());
	    }
    }
	
	/**
	 * Prefers the Wi-Fi MAC address and falls back to the telephony device id. Only the decimal
	 * form of the chosen string's hashCode is returned, never the raw identifier. When neither
	 * source is available, the empty string is hashed.
	 */
	private final String getUniqueId() {
	    String uniqueId = "";
	    String macAddress = getLocalMacAddress();
	    if(macAddress != null && macAddress.length() > 0) {
	        uniqueId = macAddress;
	    } else {
	        String deviceId = getDeviceId_2();
	        if(deviceId != null && deviceId.length() > 0) {
	            uniqueId = deviceId;
	        } 
	    }
	    return Integer.toString(uniqueId.hashCode());
	}
	
	/**
	 * Returns empty when the Wi-Fi service or its connection info is unavailable. Otherwise it
	 * returns whatever getMacAddress reports, which can be null; getUniqueId checks for that.
	 */
	private String getLocalMacAddress() {  
	    WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);    
	    if(wifi == null)
	        return "";
	    WifiInfo info = wifi.getConnectionInfo(); 	    
	    if(info == null)
	        return "";
	    return info.getMacAddress();  
	}
	
	
	private String getDeviceId_2() {
	    TelephonyManager tm = (TelephonyManager ) getSystemService(Context.TELEPHONY_SERVICE);
	    return tm.getDeviceId();
	}
	
	/**
	 * Does nothing unless external storage is mounted. It reinstalls when the resources or
	 * skin_res folder is missing, or when the number stored in resources/version is below the
	 * packaged resources_version. For example, stored 3 against packaged 4 triggers a reinstall,
	 * while an equal or higher number returns early.
	 */
	private void unZipFontFile() {

		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED); 
		if (sdCardExist) {
			final File sdDir = Environment.getExternalStorageDirectory(); 
			final File configFileDir = new File(ConstantModule.homeFolder,
					"/resources");
			final File skinFileDir = new File(ConstantModule.homeFolder, "/skin_res");
			// The string resource must parse as an int, or Integer.valueOf throws inside onCreate.
			final int newVersion = Integer.valueOf(getResources().getString(R.string.resources_version));
			
			int localVer = 0;			
			// When the folder is absent, localVer stays 0; the folder check below fails in that
			// case anyway, so unpacking still happens.
			if(configFileDir.exists() && configFileDir.isDirectory())
			{
				localVer = getLocalResVersion(configFileDir.getPath());
			}
			
			if (configFileDir.exists() && configFileDir.isDirectory()
					&& skinFileDir.exists() && skinFileDir.isDirectory()
					&& localVer >= newVersion)
				return;


			// Extraction runs off the main thread. The version is written only after unzip
			// returns, so a process killed mid-extraction keeps the old number and unpacks again
			// on the next launch.
			Thread thread = new Thread() {
				@Override
				public void run() {
					InputStream dataSource = getResources().openRawResource(
							R.raw.resources);
					if (dataSource != null) {
						unzip(dataSource, ConstantModule.homeFolder.getPath());
						
						setLocalResVersion(configFileDir.getPath(), newVersion);
					}
					// On every reinstall, the skin archive is unpacked into the same home folder
					// after the resources archive.
					copyDefaultReadBk(sdDir);
				}
			};
			thread.start();
		}
	}
	
	/**
	 * Extracts the bundled skin archive into the home folder; the archive's entry paths decide
	 * which subfolders appear.
	 */
	private void copyDefaultReadBk(File sdDir) {
		InputStream dataSource = getResources().openRawResource(
				R.raw.skin_res);
		if (dataSource != null) {
			unzip(dataSource,ConstantModule.homeFolder.getPath());
		}
	}
	
	/**
	 * Replaces any existing file with the message bytes in the platform default charset. Returns 0
	 * on success, or -1 if opening or writing throws.
	 */
	public int writeFileSdcard(String fileName,String message){
        try{
         FileOutputStream fout = new FileOutputStream(fileName);
         byte [] bytes = message.getBytes();

         fout.write(bytes);
         fout.close();
        }

        catch(Exception e){
         e.printStackTrace();
         return -1;
        }

        return 0;
      }
	
	/**
	 * Sizes the buffer from available() and decodes the bytes as UTF-8. Any exception is logged
	 * and the initial empty result is returned, which getLocalResVersion treats as version 0.
	 */
	public String readFileSdcard(String fileName){
        String res="";
        try{
         FileInputStream fin = new FileInputStream(fileName);
         int length = fin.available();
         byte [] buffer = new byte[length];
         fin.read(buffer);     
         res = EncodingUtils.getString(buffer, "UTF-8"); 
         fin.close();     
        }

        catch(Exception e){
         e.printStackTrace();
        }

        return res;
      }
	
	/**
	 * Creates resources/version if needed, then overwrites it with the decimal number. Returns
	 * writeFileSdcard's 0 or -1, or the initial 0 when the file could not be created.
	 */
	private int setLocalResVersion(String resDir, int newVer)
	{
		int rtVer = 0;
		
		String conDir = resDir + "/" + "version";
		File configFile = new File(resDir,"version");
		if(!configFile.exists() || (!configFile.isFile()))
		{
			try {
				configFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			};
		}				
		
		if(configFile.exists() && configFile.isFile())
		{
			rtVer = writeFileSdcard(conDir,String.valueOf(newVer));		
		}

		return rtVer;		
	}
	
	/**
	 * Works like setLocalResVersion: a missing file is created empty, and empty contents read as
	 * version 0. Contents that are not a plain integer make Integer.valueOf throw.
	 */
	private int getLocalResVersion(String resDir)
	{
		int rtVer = 0;
		
		String conDir = resDir + "/" + "version";
		File configFile = new File(resDir,"version");
		if(!configFile.exists() || (!configFile.isFile()))
		{
			try {
				configFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			};
		}				
		
		if(configFile.exists() && configFile.isFile())
		{
			String sVer = readFileSdcard(conDir);		
			if(!sVer.equals(""))
			{
				rtVer = Integer.valueOf(sVer);
			}
			else
			{
				rtVer = 0;
			}
		}
		
		return rtVer;		
	}
	
	/**
	 * Copies each file entry into outputDirectory in 1 KB chunks and turns each directory entry
	 * into a single directory. Entries are processed in archive order, so a file's parent
	 * directory must come earlier as its own entry. Otherwise createNewFile throws and extraction
	 * stops at the caught IOException.
	 */
	private void unzip(InputStream zipFileName, String outputDirectory) {
		try {
			ZipInputStream in = new ZipInputStream(zipFileName);
			ZipEntry entry;
			File file = new File(outputDirectory);
			if (!file.exists())
				file.mkdirs();
			entry = in.getNextEntry();
			while (entry != null) {
				if (!entry.isDirectory()) {
					File file1 = new File(outputDirectory + File.separator
							+ entry.getName());
					file1.createNewFile();
					FileOutputStream out = new FileOutputStream(file1);
					byte[] buffer = new byte[1024];
					int len;
					while (true) {
						// read stays within the current entry and returns -1 at that entry's end,
						// not at the end of the archive.
						len = in.read(buffer);
						if (len == -1)
							break;
						out.write(buffer, 0, len);
					}
					out.close();
				} else {
					// directory entries end with '/', which is stripped
					String name = entry.getName();
					name = name.substring(0, name.length() - 1);
					File file1 = new File(outputDirectory + File.separator
							+ name);
					file1.mkdir();
				}

				entry = in.getNextEntry();
			}
			// Closing the ZipInputStream also closes the raw resource stream passed in.
			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    /**
     * Fetches the update descriptor on a background thread, so startup is not blocked. A null
     * stream from download skips parsing, and any exception, including network and parse errors,
     * is logged and dropped.
     */
    protected void checkUpdate() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try{
                    DownloadData dl = new DownloadData();    
                    // The file name is appended to the update_url string as is, with no separator
                    // added.
                    String url = getString(R.string.update_url) + "iLibrary_update_v2.xml"; 
                    InputStream istream = dl.download(url); 
                    if(istream !=null)
                    {         
                        SAXParserFactory spf = SAXParserFactory.newInstance(); 
                        SAXParser sp = spf.newSAXParser();         
                        XMLReader xr = sp.getXMLReader();         
                        try {
                            // Disabling external general and parameter entities stops the parser
                            // from loading outside resources referenced by the downloaded XML.
                            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        } catch (SAXException ignored) {
                            // parser does not support these features
                        }
                        updateXmlHandler xmlHandler = new updateXmlHandler();         
                        xr.setContentHandler(xmlHandler); 
                        
                        InputSource is = new InputSource(istream);         
                        xr.parse(is); 
                        
                        Log.i("devlog", "splash checkUpdate----------------------------->");
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }
    
    /**
     * Records the installed versionCode as the local version and sets the server version to 1. If
     * the package lookup throws, both fields keep their previous values.
     */
    private void initGlobal(){
		try {
			Global.localVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			Global.serverVersion = 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    @Override
    public void onTerminate() {
    	super.onTerminate();
    	// The user database is closed after the parent's teardown.
    	closeUserDb();
    }
    
	/**
	 * Each getter below returns a new anonymous object holding one screen's fixed choices, and a
	 * subclass can override a getter to change them. Here the main screen is not shown first, tab
	 * images are stretched with FIT_XY, three selector drawables are used, and the info channel is
	 * shown.
	 */
	public MainActivity.iMainActivity getIMainActivity() {
		return new MainActivity.iMainActivity() {
			
			@Override
			public boolean isMainFirst() {
				return false;
			}
			
			@Override
			public ImageView.ScaleType getTabBtnImageScaleType() {
				return ImageView.ScaleType.FIT_XY;
			}
			
			@Override
			public int getChannelMainBG() {
				return R.drawable.tab_btn_search_selector;
			}
			
			@Override
			public int getChannelPersonCenterBG() {
				return R.drawable.tab_btn_personal_selector;
			}
			
			@Override
			public int getChannelLibraryBG() {
				return R.drawable.tab_btn_library_selector;
			}
			
			@Override
			public boolean isInfoDataChannelHide() {
				return false;
			}
		};
	}

	public WebViewer.IWebViewer getIWebViewer() {
		return new WebViewer.IWebViewer() {
			
			@Override
			public int getTopToolBarBackgroudRes() {
				return R.drawable.standard_toolbar_background;
			}
		};
	}
	
	/**
	 * Login choices: the version label is hidden, the logo is shown, and the login button responds
	 * to touch.
	 */
	public LoginActivity.ILoginActivity getILoginActivity() {
		return new LoginActivity.ILoginActivity() {
			
			@Override
			public int getTvVersionVisibility() {
				return View.GONE;
			}
			
			@Override
			public int getIvLogoVisiblility() {
				return View.VISIBLE;
			}
			
			@Override
			public SchoolInfo getSchoolInfo() {
				// A new object is built on every call, so changes a caller makes to it do not
				// carry over to later calls.
				SchoolInfo selectedSchool = new SchoolInfo(1347, "Example Institution", "http://logos.example/images/logos/schools/1347/logo_phmbl.png", "http://opac.example:8080/sms/opac/search/showiphoneSearch.action?xc=4");
				selectedSchool.setDomain("203.0.113.10:8080");
				return selectedSchool;
			}
			
			@Override
			public boolean isBtnLoginOnTouchAble() {
				return true;
			}
		};
	}

	public PersonalCenter.IPersonalCenter getIPersonalCenter() {
		return new PersonalCenter.IPersonalCenter() {
			
			@Override
			public int getBtnBookShelfVisibility() {
				return View.VISIBLE;
			}
		};
	}
	
	public HomeActivity.IHomeActivity getIHomeActivity() {
		return new HomeActivity.IHomeActivity() {
			
			@Override
			public int getRlLogoBarVisibility() {
				return View.GONE;
			}
			
			// Reads SchoolHolder on each request, so the title follows whichever school is current
			// at that moment.
			@Override
			public String getHomeTitleText() {
				return SchoolHolder.getCurrentSchool().getName();
			}
		};
	}
}
