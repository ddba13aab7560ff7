/*
 * Builds a device information and settings screen as a list whose rows are themselves views.
 * onCreate reads the stored device from the database and the app's package info, then appends rows
 * in a fixed order: app version, scanner serial and firmware, an optional control unit, an
 * optional Bluetooth switch, the LED brightness toggles, optional firmware update rows, and the
 * privacy policy text. A row builds its children only when the adapter first asks for it, and its
 * controls then call HWServiceManager to read or write the shared mDevice. mList must be assigned
 * before afterViews attaches the adapter.
 */
package at.ekey.oem.gui.screens.homeviewpager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import at.ekey.oem.R;
import at.ekey.oem.data.BtDevice;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.data.FirmwareUpdate;
import at.ekey.oem.data.enums.BrightnessEnum;
import at.ekey.oem.database.DatabaseManager;
import at.ekey.oem.gui.base.BaseFragment;
import at.ekey.oem.gui.widgets.Dialogs;
import at.ekey.oem.hwservice.bluetooth.BluetoothManager;
import at.ekey.oem.hwservice.handler.FirmwareResultHandler;
import at.ekey.oem.hwservice.handler.ResultDeviceHandler;
import at.ekey.oem.hwservice.handler.ResultHandler;
import at.ekey.oem.hwservice.handler.ResultVoidHandler;
import at.ekey.oem.hwservice.service.HWServiceManager;
import at.ekey.oem.util.Util;
import at.ekey.oem.webservice.WebService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FingerscanFragment extends BaseFragment {

	/**
	 * Tag used for the firmware update progress log lines.
	 */
	private static final String LOG_TAG = "FingerscanFragment";

	/**
	 * Assigned from outside this class before afterViews runs; the firmware timer also posts its
	 * UI changes through it.
	 */
	ListView mList;

	/**
	 * Holds the row views themselves, in the order onCreate adds them.
	 */
	private ArrayAdapter<FScannerInfoItem> mListAdapter;
	/**
	 * Loaded once in onCreate and shared by every row. The brightness and Bluetooth handlers
	 * change it before sending it to the device.
	 */
	private BtDevice mDevice = null;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so that onOptionsItemSelected is called for menu items.
		setHasOptionsMenu(true);

		// The adapter holds the row views themselves, so getView returns the item and never reuses
		// convertView. inflate() runs the first time a row is requested.
		mListAdapter = new ArrayAdapter<FingerscanFragment.FScannerInfoItem>(getActivity(), 0) {
			
			// Padding is set again each time the row is handed out, including after its first
			// inflate.
			@SuppressWarnings("deprecation")
			@Override
			public View getView(int position, View convertView, final ViewGroup parent) {

				FScannerInfoItem item = getItem(position);
				// A row without children has not been inflated yet, so its layout and listeners
				// are only attached the first time it is shown.
				if (item.getChildCount() == 0) {
					item.inflate();
				}
				
				item.setPadding(Util.DPI2PX(15), 0, Util.DPI2PX(15), 0);

				return item;
			}

			@Override
			public boolean isEnabled(int position) {
				// A row can be selected only if the row view reports itself clickable. Buttons and
				// switches inside a row handle their own touches either way.
				return getItem(position).isClickable();
			}
		};
		
		// Final so that they are assigned exactly once in the branches below.
		final String serialNumberControlUnit;
		final String firmwareVersion;

		String fsSerialnumber;
		String fsFirmwareVersion;
		

		
		// If the database read or the package lookup throws, the catch blocks only print the
		// trace. The list keeps only the rows that were added before the failure.
		try {
			
			mDevice = DatabaseManager.getInstance().getDevice();
			PackageInfo info = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0);
			
			String appVersion = info.versionName;
			mListAdapter.add(new FScannerInfoItem(getActivity(), getString(R.string.app_version_txt, appVersion), "", FScannerInfoItemType.Version));

			// Three cases. A micro plus device with both external values uses them. A micro plus
			// device with both null shows "0". Every other case uses the device's own values. For
			// example, a micro plus device whose external serial is set but whose external version
			// is null falls through to the last branch.
			if (mDevice.isMicroPlus() && mDevice.getExtFSSerialNumber() != null && mDevice.getExtFSSwVersion() != null) {

				fsSerialnumber = mDevice.getExtFSSerialNumber();
				fsFirmwareVersion = mDevice.getExtFSSwVersion();

			} else if (mDevice.isMicroPlus() &&	mDevice.getExtFSSerialNumber() == null && mDevice.getExtFSSwVersion() == null) {

				fsSerialnumber = "0";
				fsFirmwareVersion = "0";

			} else {

				fsSerialnumber = mDevice.getSerialNumber();
				fsFirmwareVersion = mDevice.getSwVersion();
				
			}
			
			String fingerscannerName = getString(R.string.fingerscanner_fingerscanner_txt, fsSerialnumber, fsFirmwareVersion);
			FScannerInfoItem item = new FScannerInfoItem(getActivity(), getString(R.string.fingerscanner_fingerscanner_title), fingerscannerName, FScannerInfoItemType.Text);
			mListAdapter.add(item);

			// On a micro plus device, its own serial and version describe the control unit.
			// Otherwise a device serial of "0" becomes null, and that hides the controller row
			// below.
			if (mDevice.isMicroPlus()) {

				serialNumberControlUnit = mDevice.getSerialNumber();
				firmwareVersion = mDevice.getSwVersion();

			} else {

				serialNumberControlUnit = (mDevice.getDeviceSerialNumber().equals("0")) ? null : mDevice.getDeviceSerialNumber();
				firmwareVersion = mDevice.getDeviceSwVersion();

			}

			// The controller row is added only when both the serial and the version are known.
			if (firmwareVersion != null && serialNumberControlUnit != null) {

				String controlUnitName = getString(R.string.fingerscanner_controller_txt, serialNumberControlUnit, firmwareVersion);
				mListAdapter.add(new FScannerInfoItem(getActivity(), getString(R.string.fingerscanner_controller_title), controlUnitName, FScannerInfoItemType.Text));
				
			}
			
			String bluetoothSettingsDescription = getString(R.string.fingerscanner_bluetooth_settings_description_txt);
			// The Bluetooth row is offered only when the firmware supports invisibility.
			if (mDevice.isBtInvisibilitySupportedByFW()) {
				mListAdapter.add(new FScannerInfoItem(getActivity(), getString(R.string.fingerscanner_bluetooth_settings_title), bluetoothSettingsDescription, FScannerInfoItemType.Bluetooth));
			}
			
			mListAdapter.add(new FScannerInfoItem(getActivity(), getString(R.string.fingerscanner_led_title), "", FScannerInfoItemType.Brightness));

			// Meaning of the codes as checked here: 2 adds the FS row, 1 adds the SE row, 3 adds
			// both, and 0 or less adds neither. The FS row is also left out for micro plus
			// devices.
			int availableFirmware = BundleSettings.isFirmwareAvailable(getActivity());
			if (availableFirmware > 0) {
				
				if (availableFirmware == 3 || availableFirmware == 2) {
								
					if (!mDevice.isMicroPlus()) {
						String firmwareupdatetitelFS = getString(R.string.fingerscanner_firmware_title_FS);
						String firmwareupdateFS = getString(R.string.fingerscanner_firmware_update_FS, BundleSettings.getFirmwareSettings(getActivity()).versionNumberFS().get());
						mListAdapter.add(new FScannerInfoItem(getActivity(), firmwareupdatetitelFS, firmwareupdateFS, FScannerInfoItemType.FirmwareFS));
					}
					
				}
				if (availableFirmware == 3 || availableFirmware == 1) {
		
					String firmwareupdatetitelSE = getString(R.string.fingerscanner_firmware_title_SE);
					String firmwareupdateSE = getString(R.string.fingerscanner_firmware_update_SE, BundleSettings.getFirmwareSettings(getActivity()).versionNumberSE().get());
					mListAdapter.add(new FScannerInfoItem(getActivity(),firmwareupdatetitelSE , firmwareupdateSE, FScannerInfoItemType.FirmwareSE));
					
				}
			}

			// The policy row is always the last row.
			mListAdapter.add(new FScannerInfoItem(getActivity(), getString(R.string.privacy_policy_title), getString(R.string.privacy_policy_button_text), FScannerInfoItemType.Policy));


		} catch (SQLException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Called once mList exists, because the adapter was built in onCreate, before any view.
	 */
	protected void afterViews() {
		mList.setAdapter(mListAdapter);
	}
	/**
	 * Every menu item, including home or up, closes the hosting activity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		getActivity().finish();
		return true;
	}

	/**
	 * A list row whose content depends on its type. The constructor only stores data, and inflate
	 * builds the child views.
	 */
	class FScannerInfoItem extends LinearLayout implements View.OnClickListener {

		/**
		 * Handles the firmware button. After confirmation, the progress bar is set to 0 at the
		 * start, 20 after the download, 20 to 80 during the transfer, and is then stepped by a
		 * timer to 100.
		 */
		@Override
		public void onClick(View v) { //button has been clicked

			// The row is the view hidden once the update completes.
			final View row = this;

			Dialogs.showTextOnlyDialog(context, dialogTitle, dialogMessage, getString(R.string.cancel), null, getString(R.string.goon),

					new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {

							// The heartbeat is paused while the firmware is transferred. Every
							// error and cancel path below starts it again.
							BluetoothManager.getInstance().stopHeardBeat();
							View.OnClickListener cancelButtonOnClickListener = new View.OnClickListener() {
								
								@Override
								public void onClick(View arg0) {
									HWServiceManager.getInstance().cancelFirmwareUpdate();
								}
							};
							
							// The progress dialog is titled with the target firmware version.
							final SeekBar seekBar = Dialogs.showSeekBarDialog(context, firmwareVersion, null);
							seekBar.setProgress(0);
						
							//Download firmware via web service
							WebService.getInstance().getFirmwareUpdate(deviceSerial, firmwareVersion,
									new ResultHandler<FirmwareUpdate>() {
								
										@Override
										protected void onResult(FirmwareUpdate result) { 

											// The download counts as the first 20 percent.
											seekBar.setProgress(20);
											
											// buttonMode now holds the type read from the stored
											// firmware settings in initialiseButton, not the
											// initial 1 or 2.
											HWServiceManager.getInstance().updateFirmware(result.getFirmwareData(),
													new FirmwareResultHandler() {
												
														@Override
														protected void onProgress(int totalSize, int currentSize) {

															// The transfer fills 20 to 80. For example, 512 of
															// 2048 bytes gives 0.25 * 60 = 15, so the bar shows
															// 35. The float cast keeps the ratio from truncating
															// to 0.
															int progress = 20 + (int) ((currentSize / (float) totalSize) * 60F);
															Log.d(LOG_TAG, "Firmware Update Progress: " + progress);
															seekBar.setProgress(progress);
															
														}
														
														@Override
														protected void onResult(Void result) {

															Log.d(LOG_TAG, "Firmware Update finished.");
															
															// The bar is stepped from 80 to 100 at one step
															// every 500 ms. The first run is immediate and shows
															// 81, so 100 is reached on the 20th run, about 9.5
															// seconds later.
															Timer timer = new Timer();
															timer.schedule(new TimerTask() {
																int progress = 80;
																@Override
																public void run() {
																	
																	progress++;
																	seekBar.setProgress(progress);
																	if (progress >= 100) {
																		
																		// Runs once, on the tick that reaches 100, before
																		// the timer task is cancelled.
																		Dialogs.closeProgressDialog();
																		// The row's own context: the fragment may have left its activity by now.
																		BundleSettings.clearFirmwareSettings(context);
																		// TimerTask runs on the timer thread, so view
																		// changes are posted through the list to its UI
																		// thread (the row has no handler while scrolled away).
																		mList.post(new Runnable() {

																			@Override
																			public void run() {

																				// simply remove the updated row
																				row.setVisibility(View.GONE);
																				// Compares the stored type from initialiseButton, so
																				// this notice appears only when the settings give
																				// type 2.
																				if (buttonMode == 2) {
																				    Dialogs.showTextOnlyDialog(getActivity(), getString(R.string.dialog_title_info), getString(R.string.info_power_reset_control_unit), null, null, getString(R.string.ok), null);
                                                                                }
																			}
																		});
																		// Stops this task, so no further ticks run after
																		// 100.
																		cancel(); //Timer
																	}
																}
															}, 0, 500);
														}
														
														@Override
														protected void onCancelled(Void result) {

															// A cancel only restarts the heartbeat and closes
															// the dialog. No error is shown.
															super.onCancelled(result);
															Log.d(LOG_TAG, "Firmware Update has been cancelled by the user.");
														
															BluetoothManager.getInstance().startHeardBeat();
															Dialogs.closeProgressDialog();

														}
														
														@Override
														protected void onError(Exception error) {

															// The heartbeat restarts and the dialog closes
															// before the error is routed. An error that
															// handleBtError does not handle is passed to
															// handleUnknownError.
															BluetoothManager.getInstance().startHeardBeat();
															Dialogs.closeProgressDialog();
															super.onError(error);
															if(!FingerscanFragment.this.handleBtError(error)) {
																FingerscanFragment.this.handleUnknownError(error);
															}
														}
													}, buttonMode);
											
											// The base result handling runs only after the device
											// transfer has been started.
											super.onResult(result);
										}
			
										@Override
										protected void onError(Exception error) {
											
											// A download failure ends the flow before anything is
											// sent to the device.
											BluetoothManager.getInstance().startHeardBeat();
											Dialogs.closeProgressDialog();
											super.onError(error);
											if(!FingerscanFragment.this.handleBtError(error)) {
												FingerscanFragment.this.handleUnknownError(error);
											}
										}
							});
						}
					});															
							
		}
		
		/**
		 * This is the row's own context, which the timer later uses for clearing the firmware
		 * settings.
		 */
		private Context context;
		private Button btnFirmware;
		/**
		 * inflate sets it to 2 for SE and 1 for FS. initialiseButton then replaces it with the
		 * stored type.
		 */
		private int buttonMode;
		private FScannerInfoItemType type;
		private String title;
		private String text;
		/**
		 * The order on, dimmed, off is relied on by the index-based checks after the status read.
		 */
		private List<ToggleButton> btnList;
		private String deviceSerial;
		private String firmwareVersion;
		private String dialogTitle;
		private String dialogMessage;
			
		/**
		 * No child views exist until inflate is called.
		 */
		FScannerInfoItem(Context context, String title, String text, FScannerInfoItemType type) {

			super(context);

			this.title = title;
			this.text = text;
			this.type = type;
			this.context = context;

		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}
		
		public int getButtonMode() {
			return buttonMode;
		}
		
		public void setButtonMode(int buttonM) {
			buttonMode = buttonM;
		}

		public FScannerInfoItemType getType() {
			return type;
		}

		public void setType(FScannerInfoItemType type) {
			this.type = type;
		}

		/**
		 * Attaches the cell layout to this row and sets the title. Each case then makes visible
		 * and wires only the widgets it uses.
		 */
		public void inflate() {

			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.cell_fragment_fscanner, this, true);
			 
			TextView t = (TextView) this.findViewById(R.id.cell_fragment_fscanner_titel);
			t.setText(this.title);
			
			switch (this.type) {
				case Brightness:
	
					LinearLayout layout = (LinearLayout) this.findViewById(R.id.cell_fragment_fscanner_tablebuttons);
					layout.setVisibility(VISIBLE);

					btnList = new ArrayList<ToggleButton>();

					ToggleButton btnDimmingOn = (ToggleButton) this.findViewById(R.id.cell_fragment_fscanner_dimming_on);
					btnList.add(btnDimmingOn);
					ToggleButton btnDimmingDimmed = (ToggleButton) this.findViewById(R.id.cell_fragment_fscanner_dimming_dimmed);
					btnList.add(btnDimmingDimmed);
					ToggleButton btnDimmingOff = (ToggleButton) this.findViewById(R.id.cell_fragment_fscanner_dimming_off);
					btnList.add(btnDimmingOff);

					// set focus to the corresponding button
					HWServiceManager.getInstance().getDeviceStatus(String.valueOf(BundleSettings.getSerialnumber()),
							new ResultDeviceHandler() {

								// If the status read fails, no brightness button is checked.
								@Override
								protected void onError(Exception error) {

									super.onError(error);

									if (!handleBtError(error)) {
										handleUnknownError(error);
									}

								}

								@Override
								protected void onResult(BtDevice result) {

									super.onResult(result);
									// Copies the read brightness into the shared device, then
									// checks exactly the matching button.
									mDevice.setBrightness(result.getBrightness());
									
									btnList.get(0).setChecked(mDevice.getBrightness() == BrightnessEnum.BrightnessOn);
									btnList.get(1).setChecked(mDevice.getBrightness() == BrightnessEnum.BrightnessDimmed);
									btnList.get(2).setChecked(mDevice.getBrightness() == BrightnessEnum.BrightnessOff);

								}
							});

					OnClickListener btnListener = new OnClickListener() {
						
						@Override
						public void onClick(final View v) {

							ToggleButton brightnessBtn = (ToggleButton) v;

							// Tapping the already checked button would uncheck it. It is checked
							// again and nothing is sent, so one level always stays selected.
							if (!brightnessBtn.isChecked()) {
								brightnessBtn.setChecked(true);
								return;
							}
							// Off is the default, so the third button, which matches neither id
							// below, sends BrightnessOff.
							mDevice.setBrightness(BrightnessEnum.BrightnessOff);
							
							// set checked the pushed button
							if (brightnessBtn.getId() == R.id.cell_fragment_fscanner_dimming_on) {
								mDevice.setBrightness(BrightnessEnum.BrightnessOn);
							} else if (brightnessBtn.getId() == R.id.cell_fragment_fscanner_dimming_dimmed) {
								mDevice.setBrightness(BrightnessEnum.BrightnessDimmed);
							}

							HWServiceManager.getInstance().updateDimmed(mDevice, new ResultVoidHandler() {
							
								@Override
								protected void onResult(Void result) {
									super.onResult(result);
									// Only after the device accepts the change does the pressed
									// button become the single checked one.
									setCheckedModes(v);
								}
								
								@Override
								protected void onError(Exception error) {
									super.onError(error);
									
									if (!handleBtError(error)) {
										handleUnknownError(error);
									}
								}
								
								// Compares by identity with the pressed view.
								private void setCheckedModes(View view) {
									for (ToggleButton button : btnList) {
										if (button == view) button.setChecked(true);
										else button.setChecked(false);
									}
								}
							});
						}
					};
					for (Button b : btnList) {
						b.setOnClickListener(btnListener);
					}
					break;
					
				case FirmwareFS:
				case FirmwareSE:
					
					// Shows the update text, then sets the mode that initialiseButton uses to
					// choose the SE or FS settings.
					setText();
					if (this.type == FScannerInfoItemType.FirmwareSE) {
						setButtonMode(2);
					}
					else if (this.type == FScannerInfoItemType.FirmwareFS) {
						setButtonMode(1);
					}
					
					btnFirmware = (Button) this.findViewById(R.id.cell_fragment_fscanner_btnfirmwareupdate);
					initialiseButton();
                    btnFirmware.setOnClickListener(this);
                    btnFirmware.setVisibility(VISIBLE);
                    break;
                // Shows only the title.
                case Version:
					//no listener needed
					break;
					
				case Bluetooth:
					
                    final Switch btSwitch = (Switch) this.findViewById(R.id.widget_switch);

                    HWServiceManager.getInstance().getDeviceStatus(String.valueOf(BundleSettings.getSerialnumber()),
                            new ResultDeviceHandler() {

                                @Override
                                protected void onError(Exception error) {

                                    super.onError(error);

                                    if (!handleBtError(error)) {
                                        handleUnknownError(error);
                                    }

                                }

                                @Override
                                protected void onResult(BtDevice result) {

                                    super.onResult(result);

                                    // Without configured hardware in the status, the switch stays
                                    // hidden.
                                    if (result.getConfiguredHW() != null) {

                                        boolean isInvisibilitySupportedByFW = result.isBtInvisibilitySupportedByFW();
                                        boolean isBTEnabled = result.isBtEnabled();
                                        boolean isBluetoothOn = result.isBtNotAlwaysActive();

                                        if (isInvisibilitySupportedByFW) {

                                            setText();
                                            btSwitch.setVisibility(VISIBLE);
                                            btSwitch.setChecked(isBluetoothOn && isBTEnabled);
                                            // The switch stays disabled when Bluetooth is not
                                            // enabled on the device.
                                            btSwitch.setEnabled(isBTEnabled);
                                            // Stored encoding: 1 when the switch shows off, 0 when
                                            // it shows on. For example, enabled with
                                            // isBtNotAlwaysActive false gives an unchecked switch
                                            // and the value 1.
                                            int bluetooth = (!isBluetoothOn || !isBTEnabled) ? 1: 0;
                                            mDevice.setBluetoothOn(bluetooth);

                                        }
                                    }
                                }
                            });
                    
					btSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

							// Uses the same encoding as the status read: unchecked gives 1 and
							// checked gives 0.
							int bluetooth = (!isChecked) ? 1: 0;
							// Nothing to send when the device already holds it, e.g. after the revert below.
							if (bluetooth == mDevice.getBluetoothOn()) return;
							mDevice.setBluetoothOn(bluetooth);
							HWServiceManager.getInstance().updateBluetoothOn(mDevice,
									new ResultVoidHandler() {

										@Override
										protected void onResult(Void result) {

											super.onResult(result);
											// Sets the state that the user already chose.
											buttonView.setChecked(isChecked);

										}

										@Override
										protected void onError(Exception error) {

											super.onError(error);

											// The switch and the device's value are reverted to
											// their previous state only for errors not handled as
											// Bluetooth errors.
											if (!handleBtError(error)) {
												handleUnknownError(error);
												// Example: turning the switch on sent 0. The error
												// restores 1 and unchecks the switch. That revert
												// then calls this listener with false, which gives
												// 1, matches the stored value and returns early.
												mDevice.setBluetoothOn(isChecked ? 1 : 0);
												buttonView.setChecked(!isChecked);
											}
										}
									});
						}
					});

					break;

				case Policy:

					// The policy text is parsed as HTML, and LinkMovementMethod makes its links
					// clickable.
					TextView text = (TextView) this.findViewById(R.id.cell_fragment_fscanner_text);
					text.setSingleLine(false);

                    text.setText(Html.fromHtml(
						this.text
                    ));

                    text.setMovementMethod(LinkMovementMethod.getInstance());

					text.setVisibility(VISIBLE);

					break;
					
                default:
					setText();
					break;
			}
		}
		/**
		 * Reads the target version and serial for the mode set in inflate, then overwrites
		 * buttonMode with the stored type. Any mode other than 1 or 2 only logs, and the dialog
		 * fields stay null.
		 */
		public void initialiseButton() {

			if (buttonMode == 2) {
				firmwareVersion = BundleSettings.getFirmwareSettings(getActivity()).versionNumberSE().get();
				deviceSerial = BundleSettings.getFirmwareSettings(getActivity()).serialNumberSE().get();
				buttonMode = BundleSettings.getFirmwareSettings(getActivity()).typeSE().get();
				dialogTitle = getString(R.string.dialog_textonly_title_updateFirmware);
				dialogMessage = getString(R.string.dialog_textonly_message_updatefirmware, firmwareVersion);
			}
			else if (buttonMode == 1) {
				firmwareVersion = BundleSettings.getFirmwareSettings(getActivity()).versionNumberFS().get();
				deviceSerial = BundleSettings.getFirmwareSettings(getActivity()).serialNumberFS().get();
				buttonMode = BundleSettings.getFirmwareSettings(getActivity()).typeFS().get();
				dialogTitle = getString(R.string.dialog_textonly_title_updateFirmware);
				dialogMessage = getString(R.string.dialog_textonly_message_updatefirmware, firmwareVersion);
			}
			else {
				Log.e(FingerscanFragment.class.getName(),"Unknown buttonMode");
			}
		}
		/**
		 * Replaces the button's text in every state with one character that displays the given
		 * drawable.
		 */
		private ToggleButton getImageButton(ToggleButton toggleButton, int resource) {
			
			ImageSpan image = new ImageSpan(getActivity(), resource);
			SpannableString text = new SpannableString("X"); // single placeholder character carries the image span
			text.setSpan(image, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			toggleButton.setText(text);
			toggleButton.setTextOn(text);
			toggleButton.setTextOff(text);
			return toggleButton;
		}
		
		public void hideListFrag(View listFrag){
			listFrag.setVisibility(GONE);
		}
		
		/**
		 * Shows the row's text as multi-line text below the title.
		 */
		private void setText() {
			
			TextView message = (TextView) this.findViewById(R.id.cell_fragment_fscanner_text);
			message.setSingleLine(false);
			message.setText(this.text);
			message.setVisibility(VISIBLE);
			
		}
	}

	/**
	 * Row kinds that inflate switches on. Text has no case of its own and only shows its text
	 * through the default branch.
	 */
	public enum FScannerInfoItemType {
		Version,
		Text,
		Brightness,
		FirmwareSE,
		FirmwareFS,
		Bluetooth,
        Policy
	}
}
