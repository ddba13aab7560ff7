package at.oem.ekey.gui.screens.maintabactivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import at.oem.ekey.R;
import at.oem.ekey.application.EkeyApplication;
import at.oem.ekey.data.BtDevice;
import at.oem.ekey.data.BundleSettings;
import at.oem.ekey.data.Relay;
import at.oem.ekey.data.Relay.RelayType;
import at.oem.ekey.data.enums.CompanyEnum;
import at.oem.ekey.data.enums.HWExceptionEnum;
import at.oem.ekey.gui.base.BaseFragment;
import at.oem.ekey.gui.screens.RegistrationActivity_;
import at.oem.ekey.gui.screens.RelayDetailActivity_;
import at.oem.ekey.gui.widgets.Dialogs;
import at.oem.ekey.hwservice.bluetooth.BluetoothManager;
import at.oem.ekey.hwservice.handler.HWException;
import at.oem.ekey.hwservice.handler.ResultDeviceHandler;
import at.oem.ekey.hwservice.handler.ResultListRelayHandler;
import at.oem.ekey.hwservice.handler.ResultVoidHandler;
import at.oem.ekey.hwservice.service.HWService;
import at.oem.ekey.hwservice.service.HWServiceManager;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EFragment;

import java.util.List;

/**
 * OpenRelayFragment represents the fragment for opening a relay.
 */
@EFragment
public class OpenRelayFragment extends BaseFragment {

    private final int RELAY_DETAIL = 1;
    
    GridView mGridView = null;
    
    ArrayAdapter<OpenRelayItem> mGridAdapter = null;

    /**
     * Called by AndroidAnnotations when views are injected. 
     */
    @AfterViews
    void afterViews() {
	
    }
    
    /**
     * Opens the details intent.
     * 
     * @param relay   the relay to show the details for.
     */
    private void openDetails(Relay relay) {
	Intent intent = new Intent(getActivity(), RelayDetailActivity_.class);
	intent.putExtra("at.bluesource.ekey.relaydetail_relay", relay);	
	startActivityForResult(intent, RELAY_DETAIL);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	View result = inflater.inflate(R.layout.fragment_openrelay, null);
	
	mGridView = (GridView) result.findViewById(R.id.fragment_openrelay_gridview);
	
	initGridView();
	
	return result;
    }
    
    /**
     * Inits the Gridview.
     */
    private void initGridView() {
	// Cells are recycled: every view property set in one branch is set again in the other, so a
	// reused cell never keeps a previous relay's state.
	mGridAdapter = new ArrayAdapter<OpenRelayItem>(getActivity(), R.layout.cell_grid_openrelay) {
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {	    	
		final OpenRelayItem relayItem = getItem(position);
		
		if (convertView == null) {
		    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    convertView = inflater.inflate(R.layout.cell_grid_openrelay, null);
		}
		
		TextView txtRelayName = (TextView) convertView.findViewById(R.id.cell_grid_openrelay_name);		
		
		// MSL builds show icons only; the name label is hidden and the icon depends on the grid
		// position rather than the relay type.
		if (EkeyApplication.getApp().isCompany(CompanyEnum.MSL) || BundleSettings.getCompany() == CompanyEnum.MSL) {
		    txtRelayName.setVisibility(View.GONE);
		} else {
		    txtRelayName.setText(relayItem.getRelay().getName());
		}
		
		ImageView imgRelay = (ImageView) convertView.findViewById(R.id.cell_grid_openrelay_img);	
		
		int imgResId = R.drawable.icon_door;
		
		if (EkeyApplication.getApp().isCompany(CompanyEnum.MSL) || BundleSettings.getCompany() == CompanyEnum.MSL) {
		    // Positions 0 to 2 map to open once, open permanently and lock permanently; any
		    // further position gets resource id 0, so that cell shows no image.
		    switch (position) {
		    case 0:
			imgResId = R.drawable.icon_lock_open_1x;
			break;
		    case 1:
			imgResId = R.drawable.icon_lock_open_permanent;
			break;
		    case 2:
			imgResId = R.drawable.icon_lock_locked_permanent;
			break;
		    default:
			imgResId = 0;
			break;
		    }
		} else {
		    if (relayItem.getRelay().getRelayType() == RelayType.Alarm) {
			imgResId = R.drawable.icon_alarm;
		    } else if (relayItem.getRelay().getRelayType() == RelayType.Door) {
			// TODO get door icon
		    } else if (relayItem.getRelay().getRelayType() == RelayType.Garage) {
			imgResId = R.drawable.icon_gate;
		    } else if (relayItem.getRelay().getRelayType() == RelayType.Double) {
			// TODO get icon for doubles
		    } else {
			imgResId = R.drawable.icon_unused;
		    }
		}
		
		imgRelay.setImageResource(imgResId);
		
		// bind controls for lock
		final SeekBar lockSeekLeft = (SeekBar) convertView.findViewById(R.id.cell_grid_openrelay_lockseekleft);
		final ImageView lockImageRight = (ImageView) convertView.findViewById(R.id.cell_grid_openrelay_lockimgright);
		
		lockSeekLeft.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {	
		    @Override
		    public void onStopTrackingTouch(SeekBar seekBar) {
			lockSeekLeft.setProgress(0);
		    }
		    
		    @Override
		    public void onStartTrackingTouch(SeekBar seekBar) {
		    }
		    
		    @Override
		    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			int delta = 5;
			// The slider counts as fully swiped at 95 or more, assuming the default maximum of
			// 100. Resetting the progress to 0 fires this listener again with 0, which stays below
			// the threshold, so the open request is not repeated.
			if (progress >= (100 - delta)) {			    
			    // Relay wanted to be opened by the user.
			    openRelay(relayItem);
			    lockSeekLeft.setProgress(0);			    
			}
		    }
		});
		
		// if relay is currently opened by only show the opened images
		if (relayItem.isOpen()) {
		    lockSeekLeft.setVisibility(View.INVISIBLE);
		    lockImageRight.setImageDrawable(getResources().getDrawable(R.drawable.icon_open));
		} else {
		    lockSeekLeft.setVisibility(View.VISIBLE);
		    lockImageRight.setImageDrawable(getResources().getDrawable(R.drawable.icon_opened));
		}
		
		convertView.setOnClickListener(new View.OnClickListener() {		    
		    @Override
		    public void onClick(View v) {
			openDetails(relayItem.getRelay());		
		    }
		});
		
		return convertView;
	    }
	};	
	
	// Login to set the heartbeat enabled flag to detect the bt connection state.
	login();
	
	// TODO let the user know something is loading?
	HWServiceManager.getInstance().getRelays(new ResultListRelayHandler() {
	    @Override
	    protected void onError(Exception exception) {
		super.onError(exception);
		
		// Exception already handled.
		if (handleBtError(exception)) {
		    return;
		}
		
		if (exception instanceof HWException
			&& handleAccesDeniedError((HWException) exception)) {
		    return;
		}
		
		handleUnknownError(exception);
	    }
	    
	    @Override
	    protected void onResult(List<Relay> result) {
		super.onResult(result);		    
		
		addRelays(result);
	    }
	    
	    @Override
	    protected void onDbResult(List<Relay> result) {
		super.onDbResult(result);		
		addRelays(result);
	    }
	}, HWService.ServiceRqMode.Both);	
	
	// The adapter is attached after the requests are started; results arrive through callbacks and
	// update it once they come in.
	mGridView.setAdapter(mGridAdapter);
    }
    
    @Override
    protected void login () {
	HWServiceManager.getInstance().login(BundleSettings.getSerialnumber(), new ResultDeviceHandler() {
	    @Override
	    protected void onResult(BtDevice btDevice) {
		// The device is logged in successfully.
		// The heartbeat is only supported from firmware version 6150000 on.
		int fsFirmware = Integer.parseInt(BundleSettings.getFsFirmwareVersion());
		// For example, 6150000 enables the heartbeat and 6149999 disables it; startHeardBeat is
		// called either way.
		BluetoothManager.getInstance().setHeartbeatEnabled(fsFirmware >= 6150000);
		BluetoothManager.getInstance().startHeardBeat();
	    }
	    
	    @Override
	    protected void onError(Exception exception) {
		super.onError(exception);
		
		// Exception already handled.
		if (handleBtError(exception)) {
		    return;
		}
		
		if (exception instanceof HWException
			&& (handleAccesDeniedError((HWException) exception)
				|| handleNotCompatibleFingerScannerError((HWException) exception))) {
		    return;
		}
		
		handleUnknownError(exception);
	    }
	});
    }
    
    /**
     * Shows the invalid code dialog if the access was denied and resets the app data on confirmation.
     * 
     * @param excpetion   the exception to validate.
     * @return            true if the exception was handled, false otherwise.
     */
    private boolean handleAccesDeniedError(HWException excpetion) {
	// On confirmation the app data is reset, demo mode is turned off and the service manager is
	// recreated before registration starts, so the registration screen begins with a fresh
	// instance.
	if (excpetion.getErrorType() == HWExceptionEnum.AccessDenied) {
	    Dialogs.showTextOnlyDialog(getActivity(), 
		    getString(R.string.error), 
		    getString(R.string.dialog_textonly_message_invalidcode), 
		    null, null, getString(R.string.ok), new View.OnClickListener() { 
		@Override
		public void onClick(View v) {
		    HWServiceManager.getInstance().resetAppData();
		    EkeyApplication.getApp().setDemoMode(false);
		    HWServiceManager.createInstance();
		    
		    RegistrationActivity_.intent(getActivity()).start();								}
	    });
	    
	    return true;
	} else {
	    return false;
	}
    }
    
    @Override
    protected boolean handleNotCompatibleFingerScannerError(HWException exception) {
	// A second login is attempted with false as its last argument; if it succeeds, the heartbeat
	// is set up as login() does, without another normal login, which would fail the same way.
	if (exception.getErrorType() == HWExceptionEnum.NotCompatibleFingerScanner) {
	    HWServiceManager.getInstance().login(BundleSettings.getSerialnumber(), new ResultDeviceHandler() {
		@Override
		protected void onResult(BtDevice btDevice) {		
		    BluetoothManager.getInstance().setHeartbeatEnabled(Integer.parseInt(BundleSettings.getFsFirmwareVersion()) >= 6150000);
		    BluetoothManager.getInstance().startHeardBeat();
		}
		
		@Override
		protected void onError(Exception exception) {
		    super.onError(exception);
		    
		    if (handleBtError(exception)) {
			return;
		    }
		    
		    if (exception instanceof HWException) {
			if (((HWException) exception).getErrorType() == HWExceptionEnum.NotCompatibleFingerScanner) {
			    Dialogs.showTextOnlyDialog(getActivity(), 
				    getString(R.string.error), 
				    getString(R.string.dialog_textonly_message_notcompatiblefingerscanner), 
				    null, 
				    null,
				    getString(R.string.ok), 
				    null);
			}
		    }
		    
		    // This is also reached after the incompatible-scanner dialog is shown.
		    handleUnknownError(exception);
		}
	    }, false);	    
	} else {
	    return false;
	}
	
	// Reached only for NotCompatibleFingerScanner errors, which the retry login above takes over.
	return true;
    }
    
    /**
     * Adds a list of relays to the grid.
     * 
     * @param relays   the list of relays to be added.
     */
    private void addRelays(List<Relay> relays) {
	// Clearing first makes a repeated delivery, such as a database result followed by the device
	// result, replace the list instead of duplicating entries.
	mGridAdapter.clear();	    	
	
	for (Relay r : relays) {
	    // The relay with id 14 is not shown.
	    if(r.getId() != 14){

	    // Every item starts closed; the open state exists only in this adapter and is lost when
	    // the list is reloaded.
	    mGridAdapter.add(new OpenRelayItem(r, false));
		}
	}
	
	mGridAdapter.notifyDataSetChanged();
    }
       
    /**
     * Opens the relay and shows it as opened for its switch time.
     * 
     * @param relayItem   the relay to open.
     */
    private void openRelay(final OpenRelayItem relayItem) {
	// send request to the Hardware.	   
	// enable indicator of relay.	    
	relayItem.setOpen(true);
	// The cell is marked open right away, before the hardware answers, and stays marked until the
	// timer below fires, even if the request fails.
	mGridAdapter.notifyDataSetChanged();
			
	HWServiceManager.getInstance().openRelay(relayItem.getRelay().getId(), new ResultVoidHandler() {
	    @Override
	    protected void onError(Exception exception) {
		super.onError(exception);
		
		// Exception already handled.
		if (handleBtError(exception)) {
		    return;
		}
		
		if (exception instanceof HWException && handleAccesDeniedError((HWException) exception)) {
		    return;
		}
		
		handleUnknownError(exception);
	    }
	});
	
	// The switch time is taken as seconds; for example, 2.5 gives a delay of 2500 ms. The runnable
	// updates the item it captured, even if the list has been reloaded since.
	mGridView.postDelayed(new Runnable() {
	    @Override
	    public void run() {
		// disable indicator of relay.
		relayItem.setOpen(false);
		mGridAdapter.notifyDataSetChanged();				
	    }
	}, (long) (relayItem.getRelay().getSwitchTime() * 1000.0));	   
    }
    
}
