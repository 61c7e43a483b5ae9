/*
 * Runs the setup screen for one home-screen storage widget. onCreate binds the views, fills them
 * from the widget's saved WidgetSettings, and builds a cloud-account section with one row per
 * Google account on the device. The user can link or unlink Dropbox, Live, Box and per-account
 * Drive storage. Link state is kept in WidgetSettings, and the Live and Box clients are kept on
 * the BetterStorageApplication object. Results from the Drive and Box sign-in screens come back
 * through onActivityResult, and Dropbox sign-in completes in onResume. Pressing back saves every
 * control through saveSettings, then notifyWidgetUpdated returns the widget id to the host and
 * asks the widget to redraw.
 */
package com.minomex.storagewidget;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxandroidlibv2.activities.OAuthActivity;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.box.boxandroidlibv2.jsonparsing.AndroidBoxResourceHub;
import com.box.boxjavalibv2.jsonparsing.BoxJSONParser;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.minomex.boxupdate.BoxUpdateScheduler;
import com.minomex.quota.DriveQuotaTask;
import com.minomex.quota.QueryType;
import com.minomex.dropboxupdate.DropboxConstants;
import com.minomex.dropboxupdate.DropboxUpdateTask;
import com.minomex.util.CloudCredentials;
import com.minomex.util.StorageScanner;
import com.minomex.util.WidgetSettings;

import java.util.Arrays;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;

public class WidgetConfigure extends Activity implements AdapterView.OnItemSelectedListener {

  static final String TAG = WidgetConfigure.class.getSimpleName();
  private Button textColorButton;
  /**
   * Mirrors the last value passed to setDropboxLoggedIn, so it follows the Dropbox button's
   * link/unlink text.
   */
  boolean dropboxLinked;
  Button dropboxButton;
  BetterStorageApplication app;
  LiveAuthClient liveAuthClient;
  boolean liveLinked;
  Button liveButton;
  /**
   * Live link flag read from saved settings in loadSettings. onCreate uses it for the initial Live
   * button state instead of asking the Live client for a session.
   */
  private boolean liveLinkedPref;
  boolean boxLinked;
  Button boxButton;
  /**
   * JSON form of the Box OAuth data most recently written by storeBoxData.
   */
  private String boxJson;
  /**
   * Holds the state of whichever Drive row was last passed to setDriveLoggedIn, not a per-account
   * value. The per-account link state lives in WidgetSettings.
   */
  boolean driveLinked;
  DropboxAPI<AndroidAuthSession> dropboxApi;
  private Button saveButton;
  private Button cancelButton;
  private CheckBox showCacheCheck;
  private CheckBox showInternalSystemCheck;
  private CheckBox showInternalDataCheck;
  private CheckBox showInternalSdCheck;
  private CheckBox showExternalCheck;
  CheckBox showCustomCheck;
  private Button setCustomButton;
  private CheckBox showDropboxCheck;
  private CheckBox showSkydriveCheck;
  private CheckBox showBoxCheck;
  private CheckBox showIconCheck;
  private CheckBox showUtilizationCheck;
  private CheckBox showExtraCheck;
  private CheckBox showNameCheck;
  private CheckBox showRefreshCheck;
  private CheckBox useCompactCheck;
  private CheckBox forceSingleLineCheck;
  private SeekBar bgAlphaSeekBar;
  TextView bgAlphaText;
  private Button bgColorButton;
  /**
   * Custom storage list in the form shown by the dialog hint. An empty value makes loadSettings
   * disable and uncheck the custom checkbox.
   */
  String customText = "";
  /**
   * The four spinner positions are zero-based. loadSettings fills them, onItemSelected updates
   * them, and saveSettings writes them back unchanged.
   */
  private int iconStyleIndex = 0;
  private int utilizationIndex = 0;
  private int extraInfoIndex = 0;
  private int progressBarThemeIndex = 0;
  /**
   * Stays 0 when the launching intent has no extras. 0 is the value of
   * AppWidgetManager.INVALID_APPWIDGET_ID, so onCreate treats that case like a bad id.
   */
  int appWidgetId = 0;
  /**
   * Keyed by Google account name and filled while onCreate builds the Drive rows. Being a HashMap,
   * its iteration order in saveSettings is unspecified.
   */
  private Map<String, ItemViewHolder> driveItems = new HashMap<String, ItemViewHolder>();

  @Override
  protected Dialog onCreateDialog(int id) {
    AlertDialog dialog = null;
    switch (id) {
      case 10:
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setMessage(getResources().getString(R.string.msg_custom_dialog));
        EditText input = new EditText(this);
        input.setText(customText);
        input.setHint("[name]:[path],[name1]:[path1]...");
        builder.setView(input);
        // CustomNameOkListener receives the EditText so it can read what the user typed when OK is
        // pressed.
        builder.setPositiveButton("OK",
            new CustomNameOkListener(this, input));
        builder.setNegativeButton("Cancel", null);
        dialog = builder.create();
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.configure_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Returns true for the two handled items; any other item goes to the superclass so system
    // items keep working.
    switch (item.getItemId()) {
      case R.id.help:
        startActivity(new Intent(this, HelpTopicActivity.class));
        return true;
      case R.id.support:
        sendFeedbackEmail();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  private void sendFeedbackEmail() {
    // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle e-mail.
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"
        + "feedback@mail.example"));
    String subject = getString(R.string.email_transcript_subject);
    String appName = getString(R.string.app_name);
    // Builds a subject of the form "[AppName] - subject". Without an app name, the plain subject
    // is kept.
    if (appName != null) {
      subject = "[" + appName + "] - " + subject;
    }

    // Build the body of the e-mail
    String body = "";
    body = body + getString(R.string.email_transcript_header_device_info) + "\n";
    String deviceDescription = getDeviceDescription();
    body = body + deviceDescription + " - Android " + Build.VERSION.RELEASE
        + "\n";
    // A failed package lookup is swallowed, so the report is still sent, just without the version
    // line.
    try {
      PackageManager pm = getPackageManager();
      PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
      String versionName = getString(R.string.str_version) + pi.versionName;
      body = body + getString(R.string.app_name) + " " + versionName + "\n";
    } catch (Exception e) {
    }

    body = body + "\n";

    body = body + getString(R.string.email_transcript_header_df_output) + "\n";
    // The body goes in a fixed order: device info, df output, environment output, then a header
    // and hint for the user's own text.
    String dfOutput = StorageScanner.getDfOutput(this);
    body = body + dfOutput + "\n";

    body = body + getString(R.string.email_transcript_header_env_output) + "\n";
    String envOutput = StorageScanner.getEnvOutput(this);
    body = body + envOutput + "\n";

    body = body
        + getString(R.string.email_transcript_header_user_message)
        + "\n"
        + getString(R.string.email_transcript_hint_user_message)
        + "\n"
        + "\n";

    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    intent.putExtra(Intent.EXTRA_TEXT, body);
    // Without any e-mail app the chooser cannot start, and the user gets a long toast instead of a
    // crash.
    try {
      String title = getString(R.string.email_transcript_chooser_title);
      startActivity(Intent.createChooser(intent, title));
    } catch (ActivityNotFoundException e) {
      Toast.makeText(this, R.string.email_transcript_no_email_activity_found,
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Avoids repeating the maker when the model already begins with it. The check is case-sensitive.
   * For example, maker "acme" with model "X1" gives "Acme X1", and model "acme X1" gives "Acme
   * X1".
   */
  private String getDeviceDescription() {
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    if (model.startsWith(manufacturer)) {
      return capitalize(model);
    } else {
      return capitalize(manufacturer) + " " + model;
    }
  }

  /**
   * Only the first character changes. Null or empty input gives "", and a string that already
   * starts in upper case comes back unchanged.
   */
  private String capitalize(String s) {
    if (s == null || s.length() == 0) {
      return "";
    }
    char first = s.charAt(0);
    if (Character.isUpperCase(first)) {
      return s;
    } else {
      return Character.toUpperCase(first) + s.substring(1);
    }
  }

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    // A missing extra yields INVALID_APPWIDGET_ID.
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      this.appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
          AppWidgetManager.INVALID_APPWIDGET_ID);
    }
    if (this.appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
      Log.d(TAG, "Bad widget Id: " + this.appWidgetId);
      finish();
    }
    Log.d(TAG, "Config->onCreate, id " + this.appWidgetId);

    // The layout must be set before any findViewById call, including the ad view and bindViews.
    setContentView(R.layout.widget_configure);
    AdView adView = (AdView) findViewById(R.id.adView);
    AdRequest adRequest = new AdRequest.Builder().build();
    adView.loadAd(adRequest);

    // bindViews must run before loadSettings, because loadSettings writes into the view fields
    // bindViews assigns.
    bindViews();
    loadSettings(this.appWidgetId);
    // Listeners are attached after loadSettings has set the seek bar, so the loaded value and its
    // label come from loadSettings itself.
    setCustomButton.setOnClickListener(new ShowDialogClickListener(this));
    bgAlphaSeekBar.setOnSeekBarChangeListener(new AlphaSeekBarListener(this));

    // The session carries stored tokens when they exist, so isLinked reports an earlier link right
    // away and the button starts as unlink.
    AndroidAuthSession session = createDropboxSession();
    this.dropboxApi = new DropboxAPI<AndroidAuthSession>(session);
    this.dropboxButton = ((Button) findViewById(R.id.button_auth));
    this.dropboxButton.setOnClickListener(new AuthButtonClickListener(this));
    setDropboxLoggedIn(this.dropboxApi.getSession().isLinked());

    // The Live client is kept on the application object, which outlives this activity, so a
    // recreated screen reuses it instead of making a second one.
    app = (BetterStorageApplication) getApplication();
    if (app.getAuthClient() != null) {
      Log.v(TAG, "onCreate->Get LiveAuthClient from app");
      liveAuthClient = app.getAuthClient();
    } else {
      Log.v(TAG, "onCreate->Spawning new LiveAuthClient");
      liveAuthClient = new LiveAuthClient(this, CloudCredentials.getLiveId());
      app.setAuthClient(liveAuthClient);
    }
    liveButton = (Button) findViewById(R.id.button_skydrive_auth);
    liveButton.setOnClickListener(new LoginClickListener(this));
    setLiveLoggedIn(liveLinkedPref);

    // Restores a Box client from the stored JSON only when the application holds none. Missing or
    // unparsable data leaves Box disconnected.
    if (app.getBoxClient() == null) {
      BoxAndroidOAuthData oauthData = loadBoxAuthData();
      if (oauthData != null) {
        connectBoxClient(oauthData);
      }
    }
    // The Box button's link text and the Box checkbox state are set in onResume from the stored
    // key, not here.
    boxButton = (Button) findViewById(R.id.button_box_auth);
    boxButton.setOnClickListener(new ConnectToggleClickListener(this));

    // Drive
    driveItems.clear();
    // The Drive section header and its rows are added only when the device has at least one Google
    // account.
    String[] driveAccounts = getGoogleAccountNames();
    if (driveAccounts.length != 0) {
      LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      TableLayout l = (TableLayout) findViewById(R.id.tableLayout_cloud);
      View v = inflater.inflate(R.layout.section, null);
      v.setId(R.id.gdrive_section);
      v.setTag("grive_section");
      l.addView(v);
      int row = 0;
      for (String account : driveAccounts) {
        // For row n, getCellViewId gives the row, checkbox and button ids named with n. The tags
        // carry the account name itself.
        TableRow tr = (TableRow) inflater.inflate(R.layout.table_row, l, false);
        tr.setId(getCellViewId(0, row));
        tr.setTag("gdrive_account_" + account);

        v = inflater.inflate(R.layout.checkbox_storage_cell, tr, false);
        v.setId(getCellViewId(1, row));
        v.setTag("gdrive_checkbox_" + account);
        // Fills the show_drive_of format string with the account name; the Formatter is closed
        // once the text is built.
        Formatter fmt = new Formatter();
        ((CheckBox) v).setText(fmt.format(
            getResources().getString(R.string.show_drive_of), account)
            .toString());
        fmt.close();
        // Zero width with weight 2 lets the checkbox share the row width with the button by weight
        // rather than by its text length.
        v.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT,
            2f));
        tr.addView(v);

        View b = inflater.inflate(R.layout.button_storage_cell, tr, false);
        b.setId(getCellViewId(2, row));
        b.setTag("gdrive_button_" + account);
        // the link button stays enabled whether or not the account is linked
        b.setEnabled(true);
        b.setOnClickListener(new DriveLinkClickListener(this,
            account, (Button) b, (CheckBox) v));
        tr.addView(b);
        // set values after adding views to the layout
        if (WidgetSettings.isDriveLinked(this, account)) {
          setDriveLoggedIn(true, (Button) b, (CheckBox) v);
        } else {
          setDriveLoggedIn(false, (Button) b, (CheckBox) v);
        }
        if (WidgetSettings.isShowDrive(this, appWidgetId, account)) {
          ((CheckBox) v).setChecked(true);
        } else {
          ((CheckBox) v).setChecked(false);
        }

        // The holder lets saveSettings and refreshDriveUI reach a row's checkbox and button by
        // account name.
        ItemViewHolder h = new ItemViewHolder();
        h.checkBox = ((CheckBox) v);
        h.button = ((Button) b);
        driveItems.put(account, h);

        l.addView(tr);
        row++;
      }
    }

    bgColorButton.setOnClickListener(new BackgroundColorClickListener(this));
    textColorButton.setOnClickListener(new TextColorClickListener(this));

    // The index fields must already be loaded, because setSelection uses them. The spinners share
    // this activity as listener and are told apart by view id in onItemSelected.
    Spinner s = (Spinner) findViewById(R.id.spinner_icon_style);
    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
        R.array.icon_type_selection, android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    s.setAdapter(adapter);
    s.setOnItemSelectedListener(this);
    s.setSelection(this.iconStyleIndex);

    Spinner s2 = (Spinner) findViewById(R.id.spinner_utilization);
    ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this,
        R.array.utilization_selection, android.R.layout.simple_spinner_item);
    adapter2
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    s2.setAdapter(adapter2);
    s2.setOnItemSelectedListener(this);
    s2.setSelection(this.utilizationIndex);

    Spinner s3 = (Spinner) findViewById(R.id.spinner_extra);
    ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(this,
        R.array.extra_info_selection, android.R.layout.simple_spinner_item);
    adapter3
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    s3.setAdapter(adapter3);
    s3.setOnItemSelectedListener(this);
    s3.setSelection(this.extraInfoIndex);

    Spinner s4 = (Spinner) findViewById(R.id.spinner_progressbar_theme);
    ArrayAdapter<CharSequence> adapter4 = ArrayAdapter.createFromResource(this,
        R.array.progressbar_theme_selection, android.R.layout.simple_spinner_item);
    adapter4
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    s4.setAdapter(adapter4);
    s4.setOnItemSelectedListener(this);
    s4.setSelection(this.progressBarThemeIndex);

    saveButton = (Button) findViewById(R.id.button_save);
    // The save and cancel listeners get the widget id captured here, after onCreate has read it
    // from the intent.
    saveButton.setOnClickListener(new SaveClickListener(this, appWidgetId));
    cancelButton = (Button) findViewById(R.id.button_cancel);
    cancelButton.setOnClickListener(new CancelClickListener(this, appWidgetId));
  }

  /**
   * Authenticates a new Box client with the given OAuth data, puts it on the application object,
   * writes the data back as JSON, and registers OAuthRefreshHandler for token refresh events.
   */
  private void connectBoxClient(BoxAndroidOAuthData oauthData) {
    Log.v(TAG, "Spawning new BoxClient");
    BoxAndroidClient client = new BoxAndroidClient(CloudCredentials.getBoxId(),
        CloudCredentials.getBoxSecret(), null, null, null);
    client.authenticate(oauthData);
    app.setBoxClient(client);
    storeBoxData(oauthData);
    client.addOAuthRefreshListener(new OAuthRefreshHandler(this));
    app.setBoxClient(client);
  }

  /**
   * Looks up an id by resource name. Type 0 is the row, 1 the checkbox and 2 the link button. For
   * example, type 1 and row 2 look up "gdrive_checkbox_2". When no resource has that name,
   * getIdentifier returns 0.
   */
  private int getCellViewId(int type, int id) {
    String viewId = "gdrive_init";
    switch (type) {
      case 0:
        viewId = "gdrive_account_" + String.format("%s", id);
        break;
      case 1:
        viewId = "gdrive_checkbox_" + String.format("%s", id);
        break;
      case 2:
        viewId = "gdrive_link_button_" + String.format("%s", id);
        break;
      default:
        break;
    }
    return getResources().getIdentifier(viewId, "id", getPackageName());
  }

  private void bindViews() {
    showCacheCheck = ((CheckBox) findViewById(R.id.checkbox_show_cache));
    showInternalSystemCheck = ((CheckBox) findViewById(R.id.checkbox_show_int_system));
    showInternalDataCheck = ((CheckBox) findViewById(R.id.checkbox_show_int_data));
    showInternalSdCheck = ((CheckBox) findViewById(R.id.checkbox_show_int_sd));
    showExternalCheck = ((CheckBox) findViewById(R.id.checkbox_show_ext));
    showCustomCheck = ((CheckBox) findViewById(R.id.checkbox_show_custom));
    setCustomButton = ((Button) findViewById(R.id.button_set_custom));
    showDropboxCheck = ((CheckBox) findViewById(R.id.checkbox_show_dropbox));
    showSkydriveCheck = ((CheckBox) findViewById(R.id.checkbox_show_skydrive));
    showBoxCheck = ((CheckBox) findViewById(R.id.checkbox_show_box));
    showIconCheck = ((CheckBox) findViewById(R.id.checkbox_show_icon));
    showUtilizationCheck = ((CheckBox) findViewById(R.id.checkbox_show_utilization));
    showExtraCheck = ((CheckBox) findViewById(R.id.checkbox_show_extra));
    showNameCheck = ((CheckBox) findViewById(R.id.checkbox_show_name));
    showRefreshCheck = ((CheckBox) findViewById(R.id.checkbox_show_refresh));
    useCompactCheck = ((CheckBox) findViewById(R.id.checkbox_use_compact));
    forceSingleLineCheck = ((CheckBox) findViewById(R.id.checkbox_force_text_singleline));
    bgAlphaSeekBar = ((SeekBar) findViewById(R.id.seekbar_bg_alpha));
    bgAlphaText = ((TextView) findViewById(R.id.text_bg_alpa_select));
    bgColorButton = ((Button) findViewById(R.id.button_bg_color));
    textColorButton = ((Button) findViewById(R.id.button_text_color));
  }

  /**
   * Copies one widget's stored settings into the controls, and the spinner indices into fields
   * that onCreate applies later.
   */
  private void loadSettings(int appWidgetId) {
    WidgetSettings settings = new WidgetSettings();
    settings.load(this, appWidgetId);
    showCacheCheck.setChecked(settings.showCache);
    showInternalSystemCheck.setChecked(settings.showInt);
    showInternalDataCheck.setChecked(settings.showIntData);
    showInternalSdCheck.setChecked(settings.showIntSd);
    showExternalCheck.setChecked(settings.showExt);
    showCustomCheck.setChecked(settings.showCustom);
    showCustomCheck.setEnabled(true);
    this.customText = settings.customStorage;
    // The custom checkbox is usable only when a custom list exists, so an empty list also forces
    // it unchecked.
    if (this.customText.isEmpty()) {
      showCustomCheck.setEnabled(false);
      showCustomCheck.setChecked(false);
    }
    showDropboxCheck.setChecked(settings.showDropbox);
    showSkydriveCheck.setChecked(settings.showSkydrive);
    this.liveLinkedPref = settings.skydriveLinked;
    showBoxCheck.setChecked(settings.showBox);
    iconStyleIndex = settings.iconMapId;
    showIconCheck.setChecked(settings.showIcon);
    showUtilizationCheck.setChecked(settings.showUtil);
    utilizationIndex = settings.utilType;
    showExtraCheck.setChecked(settings.showExtra);
    extraInfoIndex = settings.extraType;
    textColorButton.setBackgroundColor(settings.headerTextColor);
    progressBarThemeIndex = settings.themeId;
    showNameCheck.setChecked(settings.showName);
    showRefreshCheck.setChecked(settings.showRefresh);
    useCompactCheck.setChecked(settings.useCompact);
    forceSingleLineCheck.setChecked(settings.forceSingleLine);
    bgAlphaSeekBar.setProgress(settings.bgAlpha);
    // The label shows the alpha as a percent, for example ": 40%" after the label text for a
    // stored value of 40.
    bgAlphaText.setText(getResources().getString(R.string.text_select_bg_alpha)
        + ": " + settings.bgAlpha + "%");
    bgColorButton.setBackgroundColor(settings.bgColor);
  }

  /**
   * Reads every control back into a new WidgetSettings and stores it under this widget's id, then
   * stores the Drive choices separately.
   */
  final void saveSettings() {
    WidgetSettings settings = new WidgetSettings();
    settings.showCache = showCacheCheck.isChecked();
    settings.showInt = showInternalSystemCheck.isChecked();
    settings.showIntData = showInternalDataCheck.isChecked();
    settings.showIntSd = showInternalSdCheck.isChecked();
    settings.showExt = showExternalCheck.isChecked();
    settings.showCustom = showCustomCheck.isChecked();
    settings.customStorage = this.customText;
    settings.showDropbox = showDropboxCheck.isChecked();
    settings.showSkydrive = showSkydriveCheck.isChecked();
    settings.showBox = showBoxCheck.isChecked();
    // Colors are read back from the buttons' backgrounds, set with setBackgroundColor in
    // loadSettings. A background that is not a ColorDrawable would make this cast throw.
    settings.headerTextColor = ((ColorDrawable) textColorButton.getBackground())
        .getColor();
    settings.iconMapId = this.iconStyleIndex;
    settings.showIcon = showIconCheck.isChecked();
    settings.showUtil = showUtilizationCheck.isChecked();
    settings.utilType = this.utilizationIndex;
    settings.showExtra = this.showExtraCheck.isChecked();
    settings.extraType = this.extraInfoIndex;
    settings.themeId = this.progressBarThemeIndex;
    settings.showName = showNameCheck.isChecked();
    settings.showRefresh = showRefreshCheck.isChecked();
    settings.useCompact = useCompactCheck.isChecked();
    settings.forceSingleLine = forceSingleLineCheck.isChecked();
    settings.bgAlpha = bgAlphaSeekBar.getProgress();
    settings.bgColor = ((ColorDrawable) bgColorButton.getBackground())
        .getColor();
    settings.store(this, this.appWidgetId);

    // Each account's checked state is stored on its own. The checked names are also joined with a
    // trailing comma: accounts "a" and "b" both checked give "a,b," in map order, and none checked
    // gives "". With no Drive rows, nothing Drive-related is written.
    if (driveItems.size() != 0) {
      String shown = "";
      Iterator<Entry<String, ItemViewHolder>> it = driveItems.entrySet()
          .iterator();
      while (it.hasNext()) {
        Map.Entry<String, ItemViewHolder> pair = it.next();
        String key = pair.getKey();
        ItemViewHolder h = pair.getValue();
        CheckBox c = h.checkBox;
        settings.storeDriveState(this, appWidgetId, key, c.isChecked());
        if (c.isChecked()) {
          shown = shown + key + ",";
        }
      }
      settings.storeDriveStateString(this, appWidgetId, shown);
    }
  }

  /**
   * RESULT_OK is returned with the widget id. A widget host keeps a newly placed
   * widget only on that result. The broadcast then asks StorageWidget to redraw this widget at
   * once.
   */
  final void notifyWidgetUpdated() {
    Intent resultValue = new Intent();
    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.appWidgetId);
    setResult(RESULT_OK, resultValue);

    Intent intent = new Intent(this, StorageWidget.class);
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.appWidgetId);
    intent.setAction(StorageWidget.ACTION_REFRESH);
    sendBroadcast(intent);
  }

  /**
   * Returns the names of accounts of type "com.google" in the order AccountManager gives them, or
   * an empty array when there are none.
   */
  private String[] getGoogleAccountNames() {
    AccountManager manager = AccountManager.get(this);
    Account[] accounts = manager.getAccountsByType("com.google");
    String[] names = new String[accounts.length];
    for (int i = 0; i < names.length; i++) {
      names[i] = accounts[i].name;
    }
    return names;
  }

  @Override
  protected void onStart() {
    super.onStart();
    Log.d(TAG, "onStart->id " + this.appWidgetId);
  }

  @Override
  protected void onResume() {
    super.onResume();
    Log.d(TAG, "Config->onResume, id " + this.appWidgetId);
    // After the Dropbox sign-in screen returns, authenticationSuccessful is true.
    // finishAuthentication then completes the link, and the new token pair is stored and used to
    // start a first update for this widget.
    AndroidAuthSession session = this.dropboxApi.getSession();
    if (session.authenticationSuccessful()) {
      try {
        session.finishAuthentication();
        AccessTokenPair tokens = session.getAccessTokenPair();
        WidgetSettings.storeKeys(this, tokens.key, tokens.secret);
        setDropboxLoggedIn(true);
        new DropboxUpdateTask(this, this.dropboxApi, this.appWidgetId)
            .execute();
      } catch (IllegalStateException e) {
        showToast(getResources().getString(R.string.err_dropbox_cant_auth)
            + e.getLocalizedMessage());
        Log.i(TAG, "Error authenticating ", e);
      }
    }

    // The Box state is refreshed on every resume. onActivityResult runs before onResume, so a key
    // just stored by the Box sign-in result shows as linked here.
    String s = WidgetSettings.getBoxKey(this);
    if (s == null) {
      setBoxLoggedIn(false);
    } else {
      setBoxLoggedIn(true);
    }
  }

  @Override
  public void onBackPressed() {
    saveSettings();
    notifyWidgetUpdated();
    Log.d(TAG, "Backpressed->Widget config saved. WidgetId=" + this.appWidgetId);
    finish();
  }

  /**
   * The button stays enabled in both states so the user can always toggle. The checkbox is enabled
   * only when linked, and its checked state is left unchanged.
   */
  final void setDriveLoggedIn(boolean logged, Button b, CheckBox c) {
    Log.v(TAG, "setDriveLoggedIn->(" + logged + ")");
    this.driveLinked = logged;
    if (logged) {
      b.setText(R.string.unlink);
      b.setEnabled(true);
      c.setEnabled(true);
    } else {
      b.setText(R.string.link);
      b.setEnabled(true);
      c.setEnabled(false);
    }
  }

  /**
   * Only the stored key changes here. The row's view is updated through refreshDriveUI.
   */
  void unlinkDrive(String account) {
    WidgetSettings.clearDriveKeys(this, account);
  }

  private void linkDrive(String account) {
    WidgetSettings.storeDriveKey(this, account);
  }

  public void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
    // runOnUiThread runs the dialog code at once on the UI thread, or posts it there from any
    // other thread.
    runOnUiThread(new PlayServicesErrorRunnable(this, connectionStatusCode));
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode,
      Intent data) {
    // Request codes 0, 1 and 2 take the same Drive path on RESULT_OK with an account name: build a
    // read-only metadata credential for that account and run DriveQuotaTask. They differ only in
    // what they log. Code 3 is the Box sign-in result, and other codes are ignored.
    switch (requestCode) {
      case 2:
        if (resultCode == RESULT_OK) {
          if (data != null && data.getExtras() != null) {
            String accountName = data.getExtras().getString(
                AccountManager.KEY_ACCOUNT_NAME);
            if (accountName != null) {
              GoogleAccountCredential credential = GoogleAccountCredential
                  .usingOAuth2(
                      getApplicationContext(),
                      Arrays.asList("https://www.googleapis.com/auth/drive.metadata.readonly"));
              credential.setSelectedAccountName(accountName);
              DriveQuotaTask.run(this, this.appWidgetId, accountName,
                  createDriveService(credential), QueryType.TYPE_ACTIVITY);
            } else {
              Log.v(TAG, "onActResult->REQUEST_AUTH no account name in extra");
            }
          }
        } else {
          Log.v(TAG, "onActResult->REQUEST_AUTH result not OK");
        }
        break;
      case 0:
        if (resultCode == RESULT_OK) {
          if (data != null && data.getExtras() != null) {
            String accountName = data.getExtras().getString(
                AccountManager.KEY_ACCOUNT_NAME);
            if (accountName != null) {
              GoogleAccountCredential credential = GoogleAccountCredential
                  .usingOAuth2(
                      getApplicationContext(),
                      Arrays.asList("https://www.googleapis.com/auth/drive.metadata.readonly"));
              credential.setSelectedAccountName(accountName);
              DriveQuotaTask.run(this, this.appWidgetId, accountName,
                  createDriveService(credential), QueryType.TYPE_ACTIVITY);
            } else {
              Log.v(TAG, "onActResult->REQUEST_PLAY no account name in extra");
            }
          }
        } else {
          Log.v(TAG, "onActResult->REQUEST_PLAY can't upgrade?");
        }
        break;
      case 1:
        if (resultCode == RESULT_OK) {
          if (data != null && data.getExtras() != null) {
            String accountName = data.getExtras().getString(
                AccountManager.KEY_ACCOUNT_NAME);
            if (accountName != null) {
              GoogleAccountCredential credential = GoogleAccountCredential
                  .usingOAuth2(
                      getApplicationContext(),
                      Arrays.asList("https://www.googleapis.com/auth/drive.metadata.readonly"));
              credential.setSelectedAccountName(accountName);
              DriveQuotaTask.run(this, this.appWidgetId, accountName,
                  createDriveService(credential), QueryType.TYPE_ACTIVITY);
            }
          }
        }
        break;
      case 3:
        // For code 3, a cancel with no data means the user backed out; a cancel with data carries
        // the error under "exception".
        if (resultCode == RESULT_CANCELED) {
          if (data == null) {
            Toast.makeText(this, "Authentication is canceled by user.", Toast.LENGTH_LONG)
                .show();
          } else {
            Toast.makeText(this,
                "Auth fail: " + data.getStringExtra("exception"), Toast.LENGTH_LONG).show();
          }
        } else {
          // The Box sign-in result carries its OAuth data as a parcelable extra. The new client is
          // connected before the update is scheduled, because BoxUpdateScheduler is given
          // app.getBoxClient().
          BoxAndroidOAuthData oauth = (BoxAndroidOAuthData) data
              .getParcelableExtra("boxAndroidClient_oauth");
          connectBoxClient(oauth);
          BoxUpdateScheduler.run(this, app.getBoxClient(), this.appWidgetId);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Builds a Drive client over the Android HTTP transport with Gson parsing, named with this app's
   * name, for the given account credential.
   */
  Drive createDriveService(GoogleAccountCredential credential) {
    return new Drive.Builder(AndroidHttp.newCompatibleTransport(),
        new GsonFactory(), credential).setApplicationName(
        getString(R.string.app_name)).build();
  }

  /**
   * Request code 3 sends the result to the Box branch of onActivityResult.
   */
  final void startBoxAuth() {
    Intent i = OAuthActivity.createOAuthActivityIntent(this,
        CloudCredentials.getBoxId(), CloudCredentials.getBoxSecret(), false);
    startActivityForResult(i, 3);
  }

  /**
   * Returns null when nothing is stored, when the stored string is empty, or when parsing throws.
   */
  private BoxAndroidOAuthData loadBoxAuthData() {
    String authData = WidgetSettings.getBoxKey(this);
    try {
      if (StringUtils.isNotEmpty(authData)) {
        BoxJSONParser parser = new BoxJSONParser(new AndroidBoxResourceHub());
        return parser.parseIntoBoxObject(authData, BoxAndroidOAuthData.class);
      }
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * Any conversion or storage error is swallowed. boxJson keeps its previous value when conversion
   * throws.
   */
  void storeBoxData(BoxAndroidOAuthData oauth) {
    try {
      BoxJSONParser parser = new BoxJSONParser(new AndroidBoxResourceHub());
      this.boxJson = parser.convertBoxObjectToJSONString(oauth);
      WidgetSettings.storeBoxKey(this, this.boxJson);
    } catch (Exception e) {
    }
  }

  /**
   * Clears only the stored key and the UI state; the client on the application object is not
   * touched here.
   */
  final void boxLogOut() {
    Log.i(TAG, "boxLogOut->Log out and clear");
    WidgetSettings.clearBoxKey(this);
    setBoxLoggedIn(false);
  }

  private void setBoxLoggedIn(boolean loggedIn) {
    Log.v(TAG, "setBoxLoggedIn->(" + loggedIn + ")");
    this.boxLinked = loggedIn;
    if (loggedIn) {
      boxButton.setText(R.string.unlink);
      boxButton.setEnabled(true);
      showBoxCheck.setEnabled(true);
    } else {
      boxButton.setText(R.string.link);
      boxButton.setEnabled(true);
      showBoxCheck.setEnabled(false);
    }
  }

  /**
   * Logout runs through the Live client with AuthLogoutListener. The stored flag and UI are
   * cleared at once, without waiting for that call to finish.
   */
  final void liveLogOut() {
    Log.i(TAG, "liveLogOut->Log out and clear");
    if (liveAuthClient != null) {
      liveAuthClient.logout(new AuthLogoutListener(this));
    }
    WidgetSettings.clearSkydriveKeys(this);
    setLiveLoggedIn(false);
  }

  /**
   * Puts the session and a new connect client on the application object and records the account as
   * linked. The assert checks only when assertions are enabled.
   */
  void setLiveSession(LiveConnectSession session) {
    assert (session != null);
    app.setSession(session);
    LiveConnectClient connectClient = new LiveConnectClient(session);
    app.setConnectClient(connectClient);
    WidgetSettings.storeSkydriveKey(this, true);
  }

  void setLiveLoggedIn(boolean loggedIn) {
    Log.v(TAG, "setLiveLoggedIn->(" + loggedIn + ")");
    this.liveLinked = loggedIn;
    if (loggedIn) {
      liveButton.setText(R.string.unlink);
      liveButton.setEnabled(true);
      showSkydriveCheck.setEnabled(true);
    } else {
      liveButton.setText(R.string.link);
      liveButton.setEnabled(true);
      showSkydriveCheck.setEnabled(false);
    }
  }

  /**
   * Unlinking the session and clearing the stored pair together means the next
   * createDropboxSession starts without tokens.
   */
  final void dropboxLogOut() {
    this.dropboxApi.getSession().unlink();
    WidgetSettings.clearKeys(this);
    setDropboxLoggedIn(false);
  }

  private void setDropboxLoggedIn(boolean loggedIn) {
    this.dropboxLinked = loggedIn;
    if (loggedIn) {
      this.dropboxButton.setText(R.string.unlink);
      this.dropboxButton.setEnabled(true);
      showDropboxCheck.setEnabled(true);
    } else {
      this.dropboxButton.setText(R.string.link);
      this.dropboxButton.setEnabled(true);
      showDropboxCheck.setEnabled(false);
    }
  }

  /**
   * getKeys returns null or a pair with the key at index 0 and the secret at index 1. Only with a
   * stored pair does the session start already linked.
   */
  private AndroidAuthSession createDropboxSession() {
    AppKeyPair appKeys = new AppKeyPair(CloudCredentials.getDropboxId(),
        CloudCredentials.getDropboxSecret());
    AndroidAuthSession session;
    String[] stored = WidgetSettings.getKeys(this);
    if (stored != null) {
      AccessTokenPair accessToken = new AccessTokenPair(stored[0], stored[1]);
      session = new AndroidAuthSession(appKeys, DropboxConstants.accessType, accessToken);
    } else {
      session = new AndroidAuthSession(appKeys, DropboxConstants.accessType);
    }
    return session;
  }

  final void showToast(String msg) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position,
      long id) {
    // Picks the field by spinner view id and stores the zero-based position. The theme case runs
    // into the empty default, which has the same effect as a break.
    switch (parent.getId()) {
      case R.id.spinner_icon_style:
        this.iconStyleIndex = position;
        break;
      case R.id.spinner_utilization:
        this.utilizationIndex = position;
        break;
      case R.id.spinner_extra:
        this.extraInfoIndex = position;
        break;
      case R.id.spinner_progressbar_theme:
        this.progressBarThemeIndex = position;
      default:
        break;
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
  }

  /**
   * Persists the new state first, then updates the row if one exists. An account with no row in
   * driveItems is only persisted.
   */
  public void refreshDriveUI(String accountName, boolean connected) {
    if (connected) {
      linkDrive(accountName);
    } else {
      unlinkDrive(accountName);
    }
    ItemViewHolder h = driveItems.get(accountName);
    if (h != null) {
      setDriveLoggedIn(connected, h.button, h.checkBox);
    }
  }
}
