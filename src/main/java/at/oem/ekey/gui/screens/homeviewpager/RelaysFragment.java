/*
 * Shows the relays in a list. onCreate builds an adapter whose row 0 is always a blank spacer and
 * whose other rows show one relay each. afterViews attaches that adapter and asks HWServiceManager
 * for relays, and every result replaces the whole adapter contents. Tapping a row opens the relay
 * detail screen for a result, and an OK result reloads the list. The adapter is created in
 * onCreate and must exist before afterViews runs.
 */
package at.oem.ekey.gui.screens.homeviewpager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import at.oem.ekey.R;
import at.oem.ekey.application.EkeyApplication;
import at.oem.ekey.data.BundleSettings;
import at.oem.ekey.data.Relay;
import at.oem.ekey.data.enums.CompanyEnum;
import at.oem.ekey.gui.base.BaseFragment;
import at.oem.ekey.gui.common.CommonListCell;
import at.oem.ekey.gui.screens.RelayDetailActivity_;
import at.oem.ekey.hwservice.handler.ResultListRelayHandler;
import at.oem.ekey.hwservice.service.HWService;
import at.oem.ekey.hwservice.service.HWServiceManager;
import at.oem.ekey.util.Util;

import com.actionbarsherlock.view.MenuItem;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.ViewById;

import java.util.List;

@EFragment(R.layout.fragment_relays)
public class RelaysFragment extends BaseFragment {

    /**
     * Request code that onActivityResult uses to recognise the return from the relay detail
     * screen.
     */
    private final int RELAY_DETAIL = 1;

    @ViewById(R.id.cell_common_divider)
    RelativeLayout mDivider;

    @ViewById(R.id.fragment_relays_list)
    ListView mRelayList;

    private ArrayAdapter<Relay> mRelayListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // get list item subtitle
        // relay name will be appended with a number e.g. 'Relay 4'
        String relayItemSubTitle = (!EkeyApplication.getApp().isCompany(CompanyEnum.MSL)
                && BundleSettings.getCompany() != CompanyEnum.MSL) ? getString(R.string.relay) : getString(R.string.msl_relay);

        // Resource id 0 is passed because getView builds every row itself and never uses the
        // adapter's own inflation.
        mRelayListAdapter = new ArrayAdapter<Relay>(getActivity(), 0) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                CommonListCell cell;

                // Position 0 holds the blank Relay that updateRelays always adds first, so it is
                // drawn as an empty cell and its item is never read.
                if (position == 0) {
                    cell = new CommonListCell(getActivity());
                    cell.inflateEmptyCell();
                } else {
                    // TODO re-factor: the logic is far too complicated, maybe use 2 list items...
                    Relay item = getItem(position);

                    // A recycled view is reused only if it is a CommonListCell; otherwise a new
                    // cell is built. Because the spacer takes position 0, the first real relay is
                    // titled with the number 1.
                    if (convertView == null || (convertView instanceof CommonListCell == false)) {
                        cell = new CommonListCell(getActivity(), item.getImgResId(), relayItemSubTitle + " " + position, item.getName(), true, null);
                    } else {
                        cell = (CommonListCell)convertView;
                        cell.setText(item.getName());
                        cell.setTitle(relayItemSubTitle + " " + position);
                        cell.setResId(item.getImgResId());
                        cell.setCustomDividerVisible(true);
                    }
                    // Runs for both new and reused cells, after their values are set.
                    cell.inflate();
                }
                // The spacer row and the relay rows get the same 15-unit side padding, converted
                // by Util.DPI2PX.
                cell.setPadding(Util.DPI2PX(15), 0, Util.DPI2PX(15), 0);

                return cell;
            }

            @Override
            public boolean isEnabled(int position) {
                // The spacer row is disabled so it takes no clicks, and openDetails only ever
                // receives positions of real relays.
                return (position != 0);
            }
        };
    }

    @AfterViews
    protected void afterViews() {
        mRelayList.setAdapter(mRelayListAdapter);
        mRelayList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openDetails(position);
            }
        });
        // Relays are requested only after the adapter is attached, so the first result has a list
        // to fill.
        updateList();
    }

    private void updateList() {
        // Mode Both is why onDbResult and onResult are both overridden; each rebuilds the whole
        // list, so whichever result arrives last is what stays shown.
        HWServiceManager.getInstance().getRelays(new ResultListRelayHandler() {

            @Override
            protected void onError(Exception ex) {
                super.onError(ex);
                // Errors that handleBtError does not claim (it returns false) go on to
                // handleUnknownError.
                if(!handleBtError(ex))
                    handleUnknownError(ex);
            };

            @Override
            protected void onDbResult(List<Relay> result) {
                super.onDbResult(result);
                updateRelays(result);
            };

            @Override
            protected void onResult(List<Relay> result) {
                super.onResult(result);
                updateRelays(result);
            };

        }, HWService.ServiceRqMode.Both);
    }

    private void updateRelays(List<Relay> result) {
        // Clearing first makes a repeated result replace the rows instead of adding to them. The
        // blank Relay added next backs the spacer row at index 0, which keeps each relay's list
        // position equal to the number in its title.
        mRelayListAdapter.clear();
        mRelayListAdapter.add(new Relay());
        for (Relay relay : result) {
            // Relays with id 14 are left out of the list.
            if(relay.getId() != 14) {
                mRelayListAdapter.add(relay);
            }
        }
        mRelayListAdapter.notifyDataSetChanged();
    }

    private void openDetails(int position) {
        Intent intent = new Intent(getActivity(), RelayDetailActivity_.class);
        // The Relay at the tapped position is passed as an extra; position 0 cannot reach here
        // because that row is disabled.
        intent.putExtra("at.bluesource.ekey.relaydetail_relay", mRelayListAdapter.getItem(position));
        startActivityForResult(intent, RELAY_DETAIL);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any options item that reaches this fragment finishes the hosting activity.
        getActivity().finish();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The list is reloaded only when the detail screen returns RESULT_OK; any other result
        // leaves it unchanged.
        if(requestCode == RELAY_DETAIL && resultCode == Activity.RESULT_OK)
            updateList();
    }

}
