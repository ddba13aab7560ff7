/*
 * Shows the device's relays as a grid of cards that open when a slider is swiped, and opens a
 * relay detail screen when a card is tapped. initGridView builds the adapter, logs in and
 * configures the heartbeat, and requests relays in Both mode, so cached database results and
 * device results each refill the grid through addRelays. Opening a relay marks its item as open,
 * sends the command and clears the mark after the relay's switch time. An access-denied error
 * shows a dialog that wipes pairing data and returns to registration. In MSL builds the cells show
 * three position-based lock icons instead of named relays.
 */
package at.ekey.oem.gui.screens.maintabactivity;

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

import at.ekey.oem.R;
import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.data.BtDevice;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.data.Relay;
import at.ekey.oem.data.enums.CompanyEnum;
import at.ekey.oem.data.enums.HWExceptionEnum;
import at.ekey.oem.gui.base.BaseFragment;
import at.ekey.oem.gui.screens.RegistrationActivity_;
import at.ekey.oem.gui.screens.RelayDetailActivity_;
import at.ekey.oem.gui.widgets.Dialogs;
import at.ekey.oem.hwservice.bluetooth.BluetoothManager;
import at.ekey.oem.hwservice.handler.HWException;
import at.ekey.oem.hwservice.handler.ResultDeviceHandler;
import at.ekey.oem.hwservice.handler.ResultListRelayHandler;
import at.ekey.oem.hwservice.handler.ResultVoidHandler;
import at.ekey.oem.hwservice.service.HWService;
import at.ekey.oem.hwservice.service.HWServiceManager;

import java.util.List;

public class OpenRelayFragment extends BaseFragment {

    /**
     * Request code for the detail activity started in openDetails.
     */
    private final int RELAY_DETAIL = 1;

    GridView mGridView = null;

    ArrayAdapter<OpenRelayItem> mGridAdapter = null;

    private void openDetails(Relay relay) {
        Intent intent = new Intent(getActivity(), RelayDetailActivity_.class);
        // The relay is passed under this key, and RelayDetailActivity_ must read the same key.
        intent.putExtra("at.bluesource.ekey.relaydetail_relay", relay);
        startActivityForResult(intent, RELAY_DETAIL);
    }

    void afterViews() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The grid is set up on every onCreateView, which also repeats the login and the relay
        // load.
        View v = inflater.inflate(R.layout.fragment_openrelay, null);
        mGridView = (GridView) v.findViewById(R.id.fragment_openrelay_gridview);
        initGridView();
        return v;
    }

    private void initGridView() {
        // The adapter is created before the data requests so that addRelays always has a target.
        mGridAdapter = new ArrayAdapter<OpenRelayItem>(getActivity(), R.layout.cell_grid_openrelay) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final OpenRelayItem relayItem = getItem(position);

                View row;
                // Cells are recycled, so everything set below is set in both branches: text, icon,
                // slider listener and lock image.
                if (convertView == null){
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row = inflater.inflate(R.layout.cell_grid_openrelay, null);
                } else {
                    row = convertView;
                }

                TextView tv = (TextView) row.findViewById(R.id.cell_grid_openrelay_name);
                // The company counts as MSL if either the app or BundleSettings says so.
                if (EkeyApplication.getApp().isCompany(CompanyEnum.MSL) || BundleSettings.getCompany() == CompanyEnum.MSL) {
                    tv.setVisibility(View.GONE);
                } else {
                    tv.setText(relayItem.getRelay().getName());
                }

                ImageView iv = (ImageView) row.findViewById(R.id.cell_grid_openrelay_img);

                int res = 0;
                if (EkeyApplication.getApp().isCompany(CompanyEnum.MSL) || BundleSettings.getCompany() == CompanyEnum.MSL) {

                    // For MSL the icon depends on position, not on the relay: positions 0 to 2 map
                    // to the three lock drawables in that order, and any other position keeps res
                    // 0.
                    switch(position) {
                        case 0: {
                            res = R.drawable.icon_lock_open_1x;
                            break;
                        }
                        case 1: {
                            res = R.drawable.icon_lock_open_permanent;
                            break;
                        }
                        case 2: {
                            res = R.drawable.icon_lock_locked_permanent;
                            break;
                        }
                    }

                } else {

                    // Double relays share the door icon; any other type, including null, gets
                    // icon_unused.
                    if (relayItem.getRelay().getRelayType() == Relay.RelayType.Alarm) {
                        res = R.drawable.icon_alarm;
                    } else if (relayItem.getRelay().getRelayType() == Relay.RelayType.Door) {
                        res = R.drawable.icon_door;
                    } else if (relayItem.getRelay().getRelayType() == Relay.RelayType.Garage) {
                        res = R.drawable.icon_gate;
                    } else if (relayItem.getRelay().getRelayType() == Relay.RelayType.Double) {
                        res = R.drawable.icon_door;
                    } else {
                        res = R.drawable.icon_unused;
                    }
                }
                iv.setImageResource(res);

                final SeekBar sb = (SeekBar) row.findViewById(R.id.cell_grid_openrelay_lockseekleft);
                final ImageView lockImageRight = (ImageView) row.findViewById(R.id.cell_grid_openrelay_lockimgright);
                // The listener is replaced on every bind, so a recycled slider never keeps acting
                // for an earlier relay.
                sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Releasing the thumb always snaps it back, so a partial swipe does
                        // nothing.
                        sb.setProgress(0);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Opens once progress reaches 95, e.g. when dragged to 97; resetting to 0
                        // fires this callback again with 0, which is below the threshold, so one
                        // swipe opens only once.
                        if (progress >= 95) {
                            openRelay(relayItem);
                            sb.setProgress(0);
                        }
                    }
                });
                // While the relay is open the slider is hidden, so it cannot be swiped again until
                // the delayed reset.
                if(relayItem.isOpen()) {
                    sb.setVisibility(View.INVISIBLE);
                    lockImageRight.setImageDrawable(getResources().getDrawable(R.drawable.icon_open));
                } else {
                    sb.setVisibility(View.VISIBLE);
                    lockImageRight.setImageDrawable(getResources().getDrawable(R.drawable.icon_opened));
                }

                // open the relay details on row click
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openDetails(relayItem.getRelay());
                    }
                });

                return row;
            }
        };

        HWServiceManager.getInstance().login(BundleSettings.getSerialnumber(), new ResultDeviceHandler() {
            @Override
            protected void onResult(BtDevice device) {
                // Integer.parseInt throws NumberFormatException if the stored firmware version is
                // not a plain integer. The heartbeat is enabled only from 6150000 upward, so
                // 6149999 disables it, and startHeardBeat is called either way.
                int fwVersion = Integer.parseInt(BundleSettings.getFsFirmwareVersion());
                BluetoothManager.getInstance().setHeartbeatEnabled(fwVersion >= 6150000);
                BluetoothManager.getInstance().startHeardBeat();
            }

            @Override
            protected void onError(Exception e) {
                super.onError(e);
                if (handleBtError(e)) return;
                // Access denied gets the reset dialog; other errors not handled as Bluetooth
                // errors get the generic one.
                if (e instanceof HWException && ((HWException)e).getErrorType() == HWExceptionEnum.AccessDenied) {
                    handleAccessDeniedError();
                } else {
                    handleUnknownError(e);
                }
            }
        });
        // The relay request is issued right after login, without waiting for login's result.
        HWServiceManager.getInstance().getRelays(new ResultListRelayHandler() {
            @Override
            protected void onError(Exception e) {
                super.onError(e);
                if (handleBtError(e)) return;
                if (e instanceof HWException && ((HWException)e).getErrorType() == HWExceptionEnum.AccessDenied) {
                    handleAccessDeniedError();
                    return;
                }
                handleUnknownError(e);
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
        mGridView.setAdapter(mGridAdapter);
    }

    private void addRelays(List<Relay> relays) {
        // Clearing first makes each result replace the grid instead of adding to it, so the two
        // results of Both mode do not duplicate relays.
        mGridAdapter.clear();

        for (Relay relay : relays) {
            // relay id 14 is not shown
            if (relay.getId() != 14) {
                mGridAdapter.add(new OpenRelayItem(relay, false));
            }
        }
        mGridAdapter.notifyDataSetChanged();
    }

    private void openRelay(final OpenRelayItem relayItem) {
        // The item is marked open and redrawn before the command is sent, so the slider hides at
        // once whatever the outcome.
        relayItem.setOpen(true);
        mGridAdapter.notifyDataSetChanged();

        HWServiceManager.getInstance().openRelay(relayItem.getRelay().getId(), new ResultVoidHandler() {
            @Override
            protected void onError(Exception e) {
                super.onError(e);
                if (handleBtError(e)) return;
                if (e instanceof HWException && ((HWException)e).getErrorType() == HWExceptionEnum.AccessDenied) {
                    handleAccessDeniedError();
                    return;
                }
                handleUnknownError(e);
            }
        });
        // The reset timer is independent of the command's result; e.g. a switch time of 3.5 gives
        // a 3500 ms delay.
        mGridView.postDelayed(new Runnable() {

            @Override
            public void run() {
                relayItem.setOpen(false);
                mGridAdapter.notifyDataSetChanged();
            }

        }, (long)(relayItem.getRelay().getSwitchTime()*1000d));
    }

    private void handleAccessDeniedError() {
        Dialogs.showTextOnlyDialog(getActivity(),
                getString(R.string.error), getString(R.string.dialog_textonly_message_invalidcode),
                null, null,
                getString(R.string.ok),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Runs the same reset sequence as reset coupling in the administration
                        // screen.
                        HWServiceManager.getInstance().resetAppData();
                        EkeyApplication.getApp().setDemoMode(false);
                        HWServiceManager.createInstance();

                        // reset coupling -> move to registration
                        RegistrationActivity_.intent(getActivity()).start();
                    }
                });
    }
}
