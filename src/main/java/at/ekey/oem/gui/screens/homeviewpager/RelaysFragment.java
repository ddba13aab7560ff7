/*
 * Shows the relays as a list on a home pager page. onCreate builds an ArrayAdapter whose row 0 is
 * a disabled blank spacer and whose other rows are CommonListCell views, each titled with the
 * relay label plus its row number. Once the subclass has bound the views it calls afterViews,
 * which attaches the adapter and click listener and asks HWServiceManager for relays. Both the
 * database answer and the live answer replace the adapter contents through updateRelays. Tapping a
 * row opens the relay detail activity, and an OK result from that activity reloads the list.
 */
package at.ekey.oem.gui.screens.homeviewpager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import at.ekey.oem.R;
import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.data.Relay;
import at.ekey.oem.data.enums.CompanyEnum;
import at.ekey.oem.gui.base.BaseFragment;
import at.ekey.oem.gui.common.CommonListCell;
import at.ekey.oem.gui.screens.RelayDetailActivity_;
import at.ekey.oem.hwservice.handler.ResultListRelayHandler;
import at.ekey.oem.hwservice.service.HWService;
import at.ekey.oem.hwservice.service.HWServiceManager;
import at.ekey.oem.util.Util;

import java.util.List;

public class RelaysFragment extends BaseFragment {

    ListView mRelayList;

    RelativeLayout mDivider;

    private ArrayAdapter<Relay> mRelayListAdapter;

    /**
     * Request code for the detail activity; onActivityResult matches it to decide whether to
     * reload.
     */
    private final int RELAY_DETAIL = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The label is chosen once and captured by the adapter's getView. The MSL string is used
        // when either the running app or the bundle settings report the MSL company.
        final String relayLabel;

        if (EkeyApplication.getApp().isCompany(CompanyEnum.MSL) || (BundleSettings.getCompany() == CompanyEnum.MSL)) {
            relayLabel = getString(R.string.msl_relay);
        } else {
            relayLabel = getString(R.string.relay);
        }

        // Resource id 0 is passed because getView builds every row itself, so the ArrayAdapter's
        // own TextView inflation is never reached.
        mRelayListAdapter = new ArrayAdapter<Relay>(getActivity(), 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                CommonListCell cell;
                // Position 0 always gets a fresh empty cell and never a recycled one; it stands
                // for the placeholder Relay that updateRelays puts first.
                if (position == 0) {
                    // first row is an empty spacer cell
                    cell = new CommonListCell(getActivity());
                    cell.inflateEmptyCell();
                } else {
                    Relay relayItem = getItem(position);
                    if (convertView == null || (!(convertView instanceof CommonListCell))) {
                        // The title uses the row position, not the relay id, so the rows below the
                        // spacer read "<label> 1", "<label> 2" and so on, whatever their ids.
                        cell = new CommonListCell(getActivity(), relayItem.getImgResId(), relayLabel + " " + position, relayItem.getName(), true, null);
                    } else {
                        // A recycled CommonListCell, which can also be a former spacer, gets all
                        // its fields reset before inflate() rebuilds its content.
                        cell = (CommonListCell) convertView;
                        cell.setText(relayItem.getName());
                        cell.setTitle(relayLabel + " " + position);
                        cell.setResId(relayItem.getImgResId());
                        cell.setCustomDividerVisible(true);
                    }

                    cell.inflate();
                }

                // Every row, the spacer included, gets 15 dp of horizontal padding, converted to
                // pixels by Util.DPI2PX.
                cell.setPadding(Util.DPI2PX(15), 0, Util.DPI2PX(15), 0);
                return cell;
            }

            @Override
            public boolean isEnabled(int position) {
                // Disabling row 0 makes the spacer unclickable, so openDetails is never handed the
                // placeholder Relay.
                if (position == 0) {
                    return false;
                }
                return super.isEnabled(position);
            }
        };
    }

    /**
     * This needs mRelayList to be bound already; the subclass calls it only after looking the list
     * up in the inflated view.
     */
    protected void afterViews() {
        mRelayList.setAdapter(mRelayListAdapter);
        mRelayList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openDetails(position);
            }
        });
        updateList();
    }

    private void updateList() {
        // In Both mode the handler can receive onDbResult as well as onResult. Each one rebuilds
        // the whole list, so whichever arrives last decides what is shown.
        HWServiceManager.getInstance().getRelays(new ResultListRelayHandler() {
            @Override
            protected void onResult(List<Relay> result) {
                super.onResult(result);
                updateRelays(result);
            }

            @Override
            protected void onError(Exception reason) {
                super.onError(reason);
                // Bluetooth errors are handled first, and the generic error handling runs only
                // when handleBtError reports that it did not handle the error.
                if (!handleBtError(reason)) {
                    handleUnknownError(reason);
                }
            }

            @Override
            protected void onDbResult(List<Relay> result) {
                super.onDbResult(result);
                updateRelays(result);
            }

        }, HWService.ServiceRqMode.Both);
    }

    private void updateRelays(List<Relay> result) {
        // The placeholder is re-added first so that adapter positions line up with the spacer row.
        // For example, relays with ids 3, 14 and 7 give [placeholder, relay 3, relay 7], shown as
        // label 1 and label 2, because id 14 is always left out.
        mRelayListAdapter.clear();
        mRelayListAdapter.add(new Relay());
        for (Relay relay : result) {
            if (relay.getId() != 14) {
                mRelayListAdapter.add(relay);
            }
        }
        mRelayListAdapter.notifyDataSetChanged();
    }

    private void openDetails(int pos) {
        Intent intent = new Intent(getActivity(), RelayDetailActivity_.class);
        // The adapter position maps directly to the clicked row, because the spacer occupies index
        // 0 in both the list and the adapter.
        intent.putExtra("at.bluesource.ekey.relaydetail_relay", mRelayListAdapter.getItem(pos));
        startActivityForResult(intent, RELAY_DETAIL);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including home, closes the host activity.
        getActivity().finish();
        return true;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the detail screen reloads the list; a cancelled detail screen
        // leaves the current rows in place.
        if (requestCode == RELAY_DETAIL && resultCode == Activity.RESULT_OK) {
            updateList();
        }
    }

}
