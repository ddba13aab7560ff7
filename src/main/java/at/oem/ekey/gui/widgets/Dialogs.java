/*
 * Builds and shows the app's themed dialogs: code entry, plain messages, scan videos, firmware
 * progress, a loading spinner and a contact photo picker. All of them are made through
 * CustomDialog, whose Builder returns a dialog it created up front and whose show() tints every
 * view under the content root. Each show method inflates a layout, creates and shows the dialog,
 * then calls handleButtons, which looks the shared button views up inside the shown dialog. The
 * latest dialog of each kind sits in a static field, so close methods, isOtherDialogShowing and
 * button listeners act on whichever instance was shown last.
 */
package at.oem.ekey.gui.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import at.oem.ekey.R;
import at.oem.ekey.application.EkeyApplication;
import at.oem.ekey.data.BundleSettings;
import at.oem.ekey.data.enums.HWExceptionEnum;
import at.oem.ekey.hwservice.handler.HWException;
import at.oem.ekey.hwservice.handler.ResultBitmapHandler;
import at.oem.ekey.hwservice.handler.ResultVoidHandler;
import at.oem.ekey.hwservice.service.HWServiceManager;

import java.util.ArrayList;
import java.util.Iterator;

public class Dialogs
{
  /**
   * Each show method overwrites its field, so an earlier dialog of the same kind is no longer
   * reachable through these fields once a new one is shown.
   */
  private static CustomDialog mProgressDialog, mVideoDialog, mTextOnlyDialog, mSecureDialog, mLoadingDialog, mImgChooserDialog;
  /**
   * Counts showLoadingDialog calls not yet matched by closeLoadingDialog; only the step from 0 to
   * 1 creates a dialog, and closeLoadingDialog never lets it go below 0.
   */
  private static int nrOfLoadingDialogs = 0;

  
  /**
   * Short form: the user-code field and switch stay hidden, the caller is treated as non-admin and
   * no user code counts as already defined.
   */
  public static void showSecurecodeDialog(final Context context, boolean hwCodeEnabled, boolean secCodeEnabled, boolean appCodeEnabled, final ResultVoidHandler resultHandler)
  {
    showSecurecodeDialog(context, hwCodeEnabled, false, secCodeEnabled, false, false, appCodeEnabled, resultHandler);
  }
    
  /**
   * Show a custom Securecode-Dialog.
   * The boolean-parameters decide which securecode-textfields are shown.
   * 
   * @param context an Activity-Context-Object
   * @param hwCodeEnabled shows the hwCode-textfield (together with secCodeEnabled)
   * @param userCodeEnabled shows the userCode-textfield and switch (together with secCodeEnabled)
   * @param secCodeEnabled shows the secCode-textfield
   * @param usercodeInitialDefined -> usercode(field) already defined(when true)
   * @param appCodeEnabled shows the appCode-textfield
   */
  public static void showSecurecodeDialog(final Context context, final boolean hwCodeEnabled, final boolean userCodeEnabled, final boolean secCodeEnabled, boolean isAdmin
      , final boolean usercodeInitialDefined , final boolean appCodeEnabled
      , final ResultVoidHandler resultHandler)
  {
    AlertDialog.Builder builder = new CustomDialog.Builder(context, R.style.BlackAlertDialogTheme);
    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View li = inflater.inflate(R.layout.dialog_securecode, null);

    
    final TextView tvTitle = (TextView) li.findViewById(R.id.dialog_securecode_title);
    final TextView tvMessageAppcode = (TextView) li.findViewById(R.id.widget_securedialog_tvMessage);
    final TextView tvMessageHWcode = (TextView) li.findViewById(R.id.widget_securedialog_tvMessage2);
    final TextView tvMessageSecCode = (TextView) li.findViewById(R.id.widget_securedialog_tvMessage3);
    final TextView tvMessageUserCode = (TextView) li.findViewById(R.id.widget_securedialog_tvMessage4);

    tvTitle.setText(R.string.dialog_secure_title);
    tvMessageAppcode.setText(R.string.dialog_secure_appcode);
    tvMessageHWcode.setText(R.string.dialog_secure_hwcode);

    // Chooses labels from the flags: with user and sec codes both on, the sec field becomes the
    // admin coupling code and the user field the user coupling code; an admin without the sec code
    // only gets the user label or a changed title; every other non-admin call keeps the plain
    // sec-code label.
    if(userCodeEnabled && secCodeEnabled)
    {
      tvMessageSecCode.setText(R.string.dialog_secure_admin_coupling_code);
      tvMessageUserCode.setText(R.string.dialog_secure_user_coupling_code);
    }
    else if(userCodeEnabled && isAdmin)
    {
      tvMessageUserCode.setText(R.string.dialog_secure_user_coupling_code);
    }
    else if(isAdmin)
    {
      tvTitle.setText(R.string.dialog_secure_change_user_app_code);
    }
    else
    {
      tvMessageSecCode.setText(R.string.dialog_secure_seccode);
    }

    final SecureTextField securetv1 = (SecureTextField) li.findViewById(R.id.widget_securedialog_securetv1);
    final SecureTextField securetv2 = (SecureTextField) li.findViewById(R.id.widget_securedialog_securetv2);
    final SecureTextField securetv3 = (SecureTextField) li.findViewById(R.id.widget_securedialog_securetv3);
    final SecureTextField securetv4 = (SecureTextField) li.findViewById(R.id.widget_securedialog_securetv4);

    final Switch userCodeSwitch = (Switch) li.findViewById(R.id.widget_security_dialog_usercode_switch);
    // Unchecking wipes the typed user code and, when a user code already exists, enables the
    // positive button so the dialog can be confirmed without one; the switch state is persisted
    // through BundleSettings.setSecureUserModeEnabled only once the device confirms the change.
    userCodeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        if (!isChecked)
        {
          securetv4.clear();
          // getPositiveButton reads the static mSecureDialog, which is assigned below before the
          // user can touch the switch.
          if(usercodeInitialDefined) getPositiveButton(mSecureDialog).setEnabled(true);
        }
      }
    });

    // The listener is already attached, so it runs when this changes the switch state.
    userCodeSwitch.setChecked(usercodeInitialDefined);
    // Without a predefined user code the switch is locked until checkCodes unlocks it after enough
    // digits are typed.
    userCodeSwitch.setEnabled(usercodeInitialDefined);


    boolean showAppCode = appCodeEnabled;
    tvMessageAppcode.setVisibility(showAppCode ? View.VISIBLE : View.GONE);
    securetv1.setVisibility(showAppCode ? View.VISIBLE : View.GONE);

    // The hwcode and user-code fields appear only together with the sec-code field; the app-code
    // field depends on its own flag alone.
    boolean showHWCode = hwCodeEnabled && secCodeEnabled;
    tvMessageHWcode.setVisibility(showHWCode ? View.VISIBLE : View.GONE);
    securetv2.setVisibility(showHWCode ? View.VISIBLE : View.GONE);

    boolean showSECCode = secCodeEnabled;
    tvMessageSecCode.setVisibility(showSECCode ? View.VISIBLE : View.GONE);
    securetv3.setVisibility(showSECCode ? View.VISIBLE : View.GONE);

    boolean showUserCode = userCodeEnabled && secCodeEnabled;
    tvMessageUserCode.setVisibility(showUserCode ? View.VISIBLE : View.GONE);
    securetv4.setVisibility(showUserCode ? View.VISIBLE : View.GONE);
    userCodeSwitch.setVisibility(showUserCode? View.VISIBLE : View.GONE);

    // Minimum digit counts: app code 4, hwcode 2 (with its length also set to 2), sec code 6 and
    // user code 6; checkCodes compares securetv4's digit count against its minimum.
    securetv1.setMinLength(4);
    securetv2.setMinLength(2);
    securetv3.setMinLength(6);
    securetv4.setMinLength(6);
    securetv2.setLength(2);

    // One listener serves all four fields, so any change in any field re-evaluates the positive
    // button and the user-code switch together.
    final SecureTextField.OnEnoughCodenumbersListener listener = new SecureTextField.OnEnoughCodenumbersListener()
    {
      @Override
      public void onEnoughCodeChecked()
      {
        checkCodes();
      }

      @Override
      public void onNotEnoughCode()
      {
        checkCodes();
      }

      private void checkCodes()
      {// check if enough homecodenumbers are filled or enough seccodenumbers
        // The positive button is enabled as soon as at least one field is valid and disabled only
        // when all four are invalid, hidden fields included.
        if (!securetv1.isValid() && !securetv2.isValid() && !securetv3.isValid() && !securetv4.isValid()) {
          getPositiveButton(mSecureDialog).setEnabled(false);
        } else {
          getPositiveButton(mSecureDialog).setEnabled(true);
        }
        // Example: typing the sixth user-code digit unlocks and checks the switch; deleting back
        // to five unchecks and locks it again, and the switch listener then clears the field,
        // unless a user code was predefined, in which case the switch keeps its state.
        if (securetv4.getAmountOfCodeNumbers() >= securetv4.getMinLength()) {
          userCodeSwitch.setEnabled(true);
          userCodeSwitch.setChecked(true);
        }
        if (securetv4.getAmountOfCodeNumbers() < securetv4.getMinLength() && userCodeSwitch.isChecked()) {
          if(!usercodeInitialDefined) {
            userCodeSwitch.setChecked(false);
            userCodeSwitch.setEnabled(false);
          }
        }
      };
    };

    securetv2.setOnEnoughCodeListener(listener);
    securetv1.setOnEnoughCodeListener(listener);
    securetv3.setOnEnoughCodeListener(listener);
    securetv4.setOnEnoughCodeListener(listener);

    builder.setView(li);

    // create() hands back the CustomDialog made in the Builder constructor, so this cast always
    // holds; it is stored before show so the listeners above can reach its buttons.
    mSecureDialog = (CustomDialog)builder.create();
    mSecureDialog.show();

    // Positive button "change" and a cancel button with no extra action; handleButtons dismisses
    // the dialog after either click.
    handleButtons(mSecureDialog, context.getString(R.string.change), new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        boolean userCodeSwitchEnabled = userCodeSwitch.isChecked();
        // secCodesEntered is false only when the switch is as it started and the sec, user and
        // hwcode fields are all empty. Example: switch unchanged and only an app code typed gives
        // false, so only the app code is saved and resultHandler is called once here.
        boolean secCodesEntered = !((TextUtils.isEmpty(securetv3.getSecureCode())
                             && TextUtils.isEmpty(securetv4.getSecureCode())
                             && TextUtils.isEmpty(securetv2.getSecureCode())) && userCodeSwitchEnabled == usercodeInitialDefined);

        // The app code is stored locally no matter what else is entered; resultHandler is called
        // here only when no device call follows, so each path reports once.
        if (!TextUtils.isEmpty(securetv1.getSecureCode()))
        {
          BundleSettings.setSecureAppCode(securetv1.getSecureCode());
          if (!secCodesEntered && resultHandler != null)
          {
            resultHandler.onServiceResult(null);
          }
        }

        if (secCodesEntered)
        {
          String seccode = "", usercode = "", hwcode = "";
          // usercode becomes the typed code when it is valid and the switch is on, "0" when the
          // switch is off, and stays empty when the switch is on but the field is empty or
          // invalid.
          if(!TextUtils.isEmpty(securetv4.getSecureCode()) && securetv4.isValid() && userCodeSwitch.isChecked())
          {
            usercode = securetv4.getSecureCode();
          }
          else if(!userCodeSwitch.isChecked()) usercode = "0";

          // Invalid sec and hwcode entries are cleared and sent as empty strings; the cleared
          // fields also keep onResult from storing them.
          if (securetv3.isValid())
          {
            seccode = securetv3.getSecureCode();
          }
          else
            securetv3.clear();

          if (securetv2.isValid())
          {
            hwcode = securetv2.getSecureCode();
          }
          else
            securetv2.clear();

          // Asynchronous device call; local codes are only stored once it reports success.
          HWServiceManager.getInstance().changeAppAndHWCode(seccode, hwcode, usercode, new ResultVoidHandler()
          {
            @Override
            protected void onResult(Void result)
            {
              // The fields are read again at result time, so only the codes that were sent are
              // written to BundleSettings.
              if (!TextUtils.isEmpty(securetv3.getSecureCode()))
                  BundleSettings.setSecureDeviceCode(securetv3.getSecureCode());

              if (securetv4.isValid() && userCodeSwitch.isChecked()){
                  BundleSettings.setSecureUserCode(securetv4.getSecureCode());
              }
              // Secure user mode follows the switch: on keeps or sets a user code, off removed it.
              BundleSettings.setSecureUserModeEnabled(userCodeSwitch.isChecked());

              if (resultHandler != null){
                  resultHandler.onServiceResult(null);
              }

              Toast.makeText(context, R.string.dialog_secure_toast_appcode_success, Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onError(Exception e)
            {
                // A CodeIdentical HWException resets the switch to its starting state and explains
                // the clash; any other error shows the generic failure message.
                if(e instanceof HWException){
                    if(((HWException)e).getErrorType() == HWExceptionEnum.CodeIdentical){
                        userCodeSwitch.setChecked(usercodeInitialDefined);
                        showTextOnlyDialog(context, context.getString(R.string.error),context.getString(R.string.error_user_code_equal_to_admin_code), null, null, context.getString(R.string.ok) , null);
                    }else {
                        showTextOnlyDialog(context, context.getString(R.string.error),context.getString(R.string.dialog_secure_message_appcode_failure), null, null, context.getString(R.string.ok) , null);
                    }
                }else {
                    showTextOnlyDialog(context, context.getString(R.string.error),context.getString(R.string.dialog_secure_message_appcode_failure), null, null, context.getString(R.string.ok) , null);
                }
            }
          });
        }

      }
    }, context.getString(R.string.cancel), null);
    // Runs after show and handleButtons, since the button is only reachable once the dialog is
    // shown; checkCodes or the switch listener enables it later.
    getPositiveButton(mSecureDialog).setEnabled(false);
  }

  /**
   * The arguments are passed to handleButtons swapped, so btnText2 and listener2 go on the ok
   * button and btnText1 and listener1 on the cancel button; a null text leaves that button as
   * inflated.
   */
  public static void showTextOnlyDialog(Context context, String title, String message, String btnText1,
      OnClickListener listener1, String btnText2, OnClickListener listener2)
  {
    AlertDialog.Builder builder = new CustomDialog.Builder(context, R.style.BlackAlertDialogTheme);
    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View li = inflater.inflate(R.layout.dialog_textonly, null);
    TextView titleTv = (TextView) li.findViewById(R.id.dialog_textonly_title);
    TextView messageTv = (TextView) li.findViewById(R.id.dialog_textonly_tvMessage);
    titleTv.setText(title);
    messageTv.setText(message);
    builder.setView(li);
    mTextOnlyDialog = (CustomDialog)builder.create();
    mTextOnlyDialog.show();
    // Not cancelable, so only the buttons close it.
    mTextOnlyDialog.setCancelable(false);
    handleButtons(mTextOnlyDialog, btnText2, listener2, btnText1, listener1);
  }

  public static void showVideoDialog(Context context, boolean rfidVideo, OnClickListener listener)
  {
    AlertDialog.Builder builder = new CustomDialog.Builder(context, R.style.BlackAlertDialogTheme);

    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View li;
    // rfidVideo picks the RFID layout and title, otherwise the finger layout; both dialogs get one
    // button that runs listener and then dismisses.
    if (!rfidVideo)
    {
      li = inflater.inflate(R.layout.dialog_finger_video, null);
      TextView title = (TextView) li.findViewById(R.id.dialog_finger_video_title);
      title.setText(R.string.dialog_video_scanfinger);
      builder.setView(li);
    }
    else
    {
      li = inflater.inflate(R.layout.dialog_rfid_video, null);
      TextView title = (TextView) li.findViewById(R.id.dialog_rfid_video_title);
      title.setText(R.string.dialog_video_scanrfid);
      builder.setView(li);
    }

    mVideoDialog = (CustomDialog)builder.create();
    mVideoDialog.show();
    mVideoDialog.setCancelable(false);

    // Only the ok button is set, carrying the cancel text; the button text comes from the
    // application rather than the given context.
    handleButtons(mVideoDialog, EkeyApplication.getApp().getString(R.string.cancel), listener, null, null);
  }

  /**
   * Show a progress dialog.
   * 
   * @param context
   *          the context to show the dialog in
   * @param firmwareName
   *          the name of the firmware version to upgrade
   * @param listener
   *          the onclickListener to press cancel on the dialog
   * @return the seekbar for changing the percent
   */
  public static SeekBar showSeekBarDialog(Context context, String firmwareName, OnClickListener listener)
  {
    // Shows a firmware download dialog whose SeekBar is disabled, so only the caller moves it via
    // the returned bar; progress updates the percent label and toggles the update button.
    AlertDialog.Builder builder = new CustomDialog.Builder(context, R.style.BlackAlertDialogTheme);
    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View li = inflater.inflate(R.layout.dialog_seekbar, null);
    final TextView message = (TextView) li.findViewById(R.id.dialog_seekbar_tvMessage);
    TextView title = (TextView) li.findViewById(R.id.dialog_seekbar_title);
    final TextView tvPercent = (TextView) li.findViewById(R.id.dialog_seekbar_tvPercent);
    SeekBar seekbar = (SeekBar) li.findViewById(R.id.dialog_seekbar_seek);
    seekbar.setEnabled(false);

    title.setText(R.string.dialog_seek_updatefirmware);
    message.setText(context.getString(R.string.dialog_seek_downloadFirmware) + " " + firmwareName);
    tvPercent.setText(seekbar.getProgress() + "%");
    builder.setView(li);
    mProgressDialog = (CustomDialog)builder.create();
    mProgressDialog.show();
    mProgressDialog.setCancelable(false);
    // The update button's own listener does nothing, so pressing it just dismisses the dialog;
    // cancel runs the caller's listener first.
    handleButtons(mProgressDialog, context.getString(R.string.dialog_seek_updateDevice), new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
      }
    }, context.getString(R.string.cancel), listener);
    // The update button starts disabled unless the bar's starting progress is already 100.
    if (seekbar.getProgress() < 100)
    {
      getPositiveButton(mProgressDialog).setEnabled(false);
    }

    seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
    {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar)
      {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar)
      {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int newProgress, boolean fromUser)
      {
        tvPercent.setText(newProgress + "%");
        // Example: progress 99 keeps the update button disabled and shows "99%"; 100 enables it.
        if(getPositiveButton(mProgressDialog) != null)
        {
            if(newProgress<100)
                getPositiveButton(mProgressDialog).setEnabled(false);
            else
                getPositiveButton(mProgressDialog).setEnabled(true);
        }                  
      }
    });
    return seekbar;
  }

  /**
   * Cancels the last progress dialog shown; does nothing if none was ever shown.
   */
  public static void closeProgressDialog()
  {
    if (mProgressDialog != null)
    {
      mProgressDialog.cancel();
    }
  }

  public static void showLoadingDialog(Context context)
  {
    // Returns without touching the counter while another of this class's dialogs is showing for
    // the same context.
    if (isOtherDialogShowing(context)) return;

    // Example: show, show leaves one dialog with count 2; the first close sees 2, keeps it showing
    // and drops to 1; the second close cancels it and drops to 0.
    if (nrOfLoadingDialogs == 0)
    {
      AlertDialog.Builder builder = new CustomDialog.Builder(context, R.style.BlackAlertDialogTheme);

      LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View li = inflater.inflate(R.layout.widget_progressdialog, null);
      builder.setView(li);
      mLoadingDialog = (CustomDialog)builder.create();
      // A failing show is printed and swallowed, so the counter still goes up and a later close
      // still balances it.
      try{
          mLoadingDialog.show();
      }catch(Exception e){
          e.printStackTrace();
      }
      mLoadingDialog.setCancelable(false);
    }
    nrOfLoadingDialogs++;
  }

  public static void closeLoadingDialog()
  {
    if (mLoadingDialog != null)
    {
      // Cancels only when this close brings the count from 1 (or 0) down, so nested callers share
      // one dialog.
      if (nrOfLoadingDialogs < 2 && mLoadingDialog.isShowing())
      {
        mLoadingDialog.cancel();
      }
    }
    if (nrOfLoadingDialogs > 0)
    {
      nrOfLoadingDialogs--;
    }
  }

  public static void closeVideoDialog()
  {
    if (mVideoDialog != null)
    {
      mVideoDialog.cancel();
    }
  }

  public static boolean isLoadingDialogShowing()
  {
    // True only while the last loading dialog is on screen.
    return mLoadingDialog != null && mLoadingDialog.isShowing();
  }

  
  public static boolean isOtherDialogShowing(Context context){
    // Contexts are compared by identity, so dialogs shown in another activity don't count; the
    // loading dialog is not part of this check.
    if((mProgressDialog != null && mProgressDialog.isShowing() && mProgressDialog.getContext() == context) || 
        (mVideoDialog  != null && mVideoDialog.isShowing() && mVideoDialog.getContext() == context) ||
        (mTextOnlyDialog != null && mTextOnlyDialog.isShowing() && mTextOnlyDialog.getContext() == context)||
        (mSecureDialog != null && mSecureDialog.isShowing() && mSecureDialog.getContext() == context) ||
        (mImgChooserDialog != null && mImgChooserDialog.isShowing() && mImgChooserDialog.getContext() == context) )
      return true;
    else return false;
  }

  /**
   * Collects every contact with a photo, shows them with names in a list dialog and passes the
   * tapped contact's bitmap to rbh before dismissing; with no photos it shows an error text dialog
   * instead.
   */
  public static void showContactImgChooser(final Activity context, final ResultBitmapHandler rbh){
    Cursor cur = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
    final ArrayList<ContactInfo> contactImgs = new ArrayList<ContactInfo>();
    
    while (cur.moveToNext()) {
        String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
        // Contacts without a photo have a null PHOTO_ID and are skipped.
        if(id != null){
          Uri inputUri = ContactsContract.Data.CONTENT_URI;
          String[] projection = new String[] {
              ContactsContract.CommonDataKinds.Photo.PHOTO,
              ContactsContract.Contacts.DISPLAY_NAME};
          // PHOTO_ID is the ID of the data row holding the photo, so the second query selects that
          // row by Data._ID.
          String selection = ContactsContract.Data._ID + "=?";
          String[] selectionArgs = new String[] {id};
          // managedQuery leaves this cursor's lifecycle to the activity.
          Cursor cursor = context.managedQuery(inputUri, projection, selection, selectionArgs, null);
          
          if (cursor.moveToFirst()) {
              int photoIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO);
              byte[] data = cursor.getBlob(photoIndex); // you get the image as an
                                                                  // array of bytes.
              int nameIndex = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
              String name = cursor.getString(nameIndex);
              
              // The photo blob is decoded into a bitmap here, so all contact photos are held in
              // memory while the dialog is open.
              contactImgs.add(new ContactInfo(name, BitmapFactory.decodeByteArray(data, 0, data.length)));
          }
        }
    }
    cur.close();
    if(!contactImgs.isEmpty()){
        // Built without a theme argument, so the tint comes from the context's own theme.
        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        final ListView lv = new ListView(context);
        lv.setBackgroundColor(context.getResources().getColor(R.color.white));
        lv.setCacheColorHint(context.getResources().getColor(R.color.white));
        
        // Resource id 0 is unused because getView inflates its own cell layout and reuses
        // convertView when one is supplied.
        final ArrayAdapter<ContactInfo> adapter = new ArrayAdapter<ContactInfo>(context, 0, contactImgs){
            
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
                {
                    ContactInfo contactInf = getItem(position);
                    if(convertView == null){
                        LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
                        convertView = inf.inflate(R.layout.cell_list_contacts, null);
                    }
                    ((ImageView)convertView.findViewById(R.id.cell_list_contacts_img)).setImageBitmap(contactInf.getImg());
                    ((TextView)convertView.findViewById(R.id.cell_list_contacts_name)).setText(contactInf.getName());
                    
                    return convertView;
                }
        };
        builder.setView(lv);
        mImgChooserDialog = (CustomDialog)builder.create();
        mImgChooserDialog.show();
        
    
      // Listener and adapter are attached after show; the dialog only holds a reference to the
      // list view, so the rows fill in once the adapter is set.
      lv.setOnItemClickListener(new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            rbh.onServiceResult(adapter.getItem(position).getImg());
            mImgChooserDialog.dismiss();
        }
      });
      
      lv.setAdapter(adapter);
    }else{
        // Title and message come from resources; the button text is a fixed literal.
        showTextOnlyDialog(context, context.getResources().getString(R.string.error),
                context.getResources().getString(R.string.dialog_textonly_message_nocontactphotos), null, null,
                "OK", null);
    }

  }
  
  /**
   * Fills the shared two-button layout: button1 is the ok view and button2 the cancel view; each
   * click runs its listener, if any, and then dismisses. A null btnText1 leaves button1 as
   * inflated, while a null btnText2 also hides the separator. The dialog must be shown first or
   * the lookups find nothing.
   */
  private static void handleButtons(final AlertDialog dialog , String btnText1, final OnClickListener listener1, String btnText2, final OnClickListener listener2)
  {
    Button button1 = (Button) dialog.findViewById(R.id.layout_dialogbuttons_ok);
    Button button2 = (Button) dialog.findViewById(R.id.layout_dialogbuttons_cancel);
    View sep2 = dialog.findViewById(R.id.layout_dialogbuttons_sep2);
    if (btnText1 != null)
    {
      button1.setVisibility(View.VISIBLE);
      button1.setText(btnText1);
      button1.setOnClickListener(new OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          if(listener1 != null)
            listener1.onClick(v);
          dialog.dismiss();
        }
      });
    }
    if (btnText2 != null)
    {
      sep2.setVisibility(View.VISIBLE);
      button2.setVisibility(View.VISIBLE);
      button2.setText(btnText2);
      button2.setOnClickListener(new OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
            if(listener2 != null)
                listener2.onClick(v);
          dialog.dismiss();
        }
      });
    }
    else
    {
      sep2.setVisibility(View.GONE);
    }
  }
  
  private static Button getPositiveButton(AlertDialog dialog){
      // Works only on dialogs whose layout includes the shared button views and that have already
      // been shown.
      return (Button) dialog.findViewById(R.id.layout_dialogbuttons_ok);
  }
  
  private static Button getNegativeButton(AlertDialog dialog){
      return (Button) dialog.findViewById(R.id.layout_dialogbuttons_cancel);
  }
  
  /**
   * AlertDialog that reads android:tint from its theme when built and paints that color over every
   * view under the content root each time it is shown; -1 means no tint.
   */
  public static class CustomDialog extends AlertDialog
  {
    /**
     * -1 marks no tint; init and setTint overwrite it.
     */
    private int mTint = -1;

    
    public CustomDialog(Context context)
    {
      super(context);
      init();
    }

    public CustomDialog(Context context, int theme)
    {
      super(context, theme);
      init();
    }

    public CustomDialog(Context context, boolean cancelable, OnCancelListener cancelListener)
    {
      // This constructor skips init, so mTint stays -1 and show() tints nothing unless setTint is
      // called.
      super(context, cancelable, cancelListener);
    }

    private void init()
    {
      TypedArray array = getContext().getTheme().obtainStyledAttributes (new int[] { android.R.attr.tint });
      // Falls back to -1 when the theme has no tint attribute.
      mTint = array.getColor(0, -1);
    }

    @Override
    public void show()
    {
      // Tinting runs after super.show because the content views only exist once the dialog is
      // shown.
      super.show();
      setTint(mTint);
    }

    /**
     * The value is stored even when -1 so later show() calls reuse it; with a real color every
     * descendant of the content root is tinted.
     */
    public void setTint(int tint)
    {
      mTint = tint;
      if (tint == -1) return;

      Iterator<android.view.View> it = iterator(android.R.id.content);
      while (it.hasNext())
      {
        tintView(it.next(), tint);
      }
    }

    private static void tintView(View view, int tint)
    {
      if (view != null)
      {
        // SRC_ATOP keeps each drawable's own shape and transparency and paints the tint over its
        // visible pixels.
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
        if (view instanceof ImageView)
        {
          Drawable d = ((ImageView)view).getDrawable();
          if (d != null)
          {
            // mutate gives this ImageView its own drawable state so the filter does not reach
            // other views sharing the same resource; backgrounds below are filtered without it.
            d.mutate().setColorFilter(tint, mode);
          }
        }
        else
        {
          Drawable d = view.getBackground();
          if (d != null)
          {
            d.setColorFilter(tint, mode);
          }
        }
      }
    }
    
    /**
     * Throws through ChildrenIterator when no ViewGroup with that id exists, for example before
     * the dialog is shown.
     */
    public Iterator<View> iterator(int rootViewId)
    {
      ViewGroup viewGroup = (ViewGroup) findViewById(rootViewId);
      return new ChildrenIterator<View>(viewGroup);
    }

    /**
     * Creates the dialog in its constructor and writes overridden setters straight into it;
     * create() returns that same instance each time, so one Builder yields one dialog, and only
     * the overridden setters reach it.
     */
    public static class Builder extends AlertDialog.Builder {
      private CustomDialog mDialog;
      public Builder(Context context)
      {
        super(context);
        mDialog = new CustomDialog(context);
      }

      /**
       * The theme goes to the dialog; the base builder is created without it.
       */
      public Builder(Context context, int theme)
      {
        super(context);
        mDialog = new CustomDialog(context, theme);
      }

      @Override
      public CustomDialog create()
      {
        return mDialog;
      }

      @Override
      public Builder setMessage(CharSequence message)
      {
        mDialog.setMessage(message);
        return this;
      }

      @Override
      public Builder setTitle(CharSequence title)
      {
        mDialog.setTitle(title);
        return this;
      }

      @Override
      public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener)
      {
        mDialog.setButton(BUTTON_POSITIVE, text, listener);
        return this;
      }

      @Override
      public Builder setView(View v)
      {
        mDialog.setView(v);
        return this;
      }

    }
    
    /**
     * Collects all descendants of a ViewGroup into a list up front, depth first with each parent
     * before its children, so views added or removed later are not seen.
     */
    public static class ChildrenIterator<V extends View> implements Iterator<V>
    {
      ArrayList<V> mList;
      private int index;

      public ChildrenIterator(ViewGroup viewGroup)
      {
        // The null check runs before any list exists, so a missing root fails immediately instead
        // of yielding an empty iteration.
        if (viewGroup == null) throw new RuntimeException("ChildrenIterator needs a Viewgroup != null to find its children");
        init();
        findChildrenAndAddToList(viewGroup, mList);
      }

      private void init()
      {
        mList = new ArrayList<V>();
        index = 0;
      }

      @Override
      public boolean hasNext()
      {
        return index < mList.size();
      }

      @Override
      public V next()
      {
        return mList.get(index++);
      }

      @Override
      public void remove()
      {
        mList.remove(--index);
      }

      private void findChildrenAndAddToList(ViewGroup parent, ArrayList<V> list)
      {
        for (int i = 0; i < parent.getChildCount(); i++)
        {
          View child = parent.getChildAt(i);
          // Unchecked cast; the list holds plain Views whatever V is.
          list.add((V)child);
          if (child instanceof ViewGroup) findChildrenAndAddToList((ViewGroup)child, list);
        }
      }
    }

  }
  
}
