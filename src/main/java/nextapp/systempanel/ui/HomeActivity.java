/*
 * Builds the home screen: an optional overview meter panel, a process list and a bottom control
 * menu. The whole layout is built in createImpl, both on creation and when the settings screen
 * returns APP_RESTART_REQUIRED. On resume, two background threads start: one updates the fast
 * meters every 2 s, and the other updates the slow meters every 6 s. On pause they stop through
 * volatile completed flags. Building a context menu stores the process in selectedProcess, and
 * onContextItemSelected uses it and clears it. Ending tasks, from the dialog or a long press,
 * calls ProcessControl and then refreshes the list.
 */
package nextapp.systempanel.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import nextapp.af.controlmenu.ControlMenu;
import nextapp.af.controlmenu.DefaultActionModel;
import nextapp.af.controlmenu.DefaultMenuModel;
import nextapp.af.util.LayoutUtil;
import nextapp.systempanel.R;
import nextapp.systempanel.Settings;
import nextapp.systempanel.SystemPanel;
import nextapp.systempanel.data.ProcessControl;
import nextapp.systempanel.data.ProcessData;
import nextapp.systempanel.device.Cpu;
import nextapp.systempanel.device.Network;
import nextapp.systempanel.monitorservice.MonitorService;

public class HomeActivity extends BaseActivity {
	
	/**
	 * Milliseconds SlowMonitor sleeps between slow meter updates, three times the fast interval.
	 */
	private static final int SLOW_METER_MONITOR_INTERVAL = 6000;
	private static final int METER_MONITOR_INTERVAL = 2000;
    /**
     * Request code sent with the settings screen and matched in onActivityResult.
     */
    private static final int RESULT_ID_SETTINGS = 1000;
	
	private LinearLayout outerLayout;
	private OverviewSystemMonitor systemMonitor;
	private ProcessList processListView;
	private ControlMenu controlMenu;
	private DefaultMenuModel extMenuModel;
	/**
	 * Holds the process whose context menu is open, from the moment the menu is built until an
	 * item is chosen.
	 */
	private ProcessData selectedProcess = null;
	private Monitor monitor;
	private SlowMonitor slowMonitor;
	
	/**
	 * setContentView swaps in a new outer layout, so calling this again throws away every view
	 * built by an earlier call.
	 */
	private void createImpl() {
		// Nulled first so the Monitor thread's null check skips the list until the new list is
		// created below.
		processListView = null;
		Resources res = getResources();
		Settings settings = new Settings(this);
		// The orientation decides the layout: in landscape the meters sit beside the list, in
		// portrait above it.
		boolean landscape = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		boolean fullVersion = SystemPanel.isFullVersionEnabled(settings);
		
		outerLayout = new LinearLayout(this);
		outerLayout.setOrientation(LinearLayout.VERTICAL);
		setContentView(outerLayout);
		
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		// Weight 1 lets the main area take all height left over after the control menu.
		LinearLayout.LayoutParams layoutParams = LayoutUtil.linear(true, true, 1);
		mainLayout.setLayoutParams(layoutParams);
		outerLayout.addView(mainLayout);
		
		if (settings.isOverviewSystemMonitorEnabled()) {
			systemMonitor = new OverviewSystemMonitor(this);
			// The first flag is true only in portrait. In landscape a 10 sp right margin,
			// converted to pixels, separates the monitor from the list beside it.
			layoutParams = LayoutUtil.linear(!landscape, false);
			if (landscape) {
				layoutParams.rightMargin = LayoutUtil.spToPx(this, 10);
			}
			systemMonitor.setLayoutParams(layoutParams);
			systemMonitor.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					doOpenMetrics();
				}
			});
			mainLayout.addView(systemMonitor);
		}
		
		processListView = new ProcessList(this);
		processListView.setLayoutParams(LayoutUtil.linear(true, true, 1));
		processListView.setOnClickListener(new ProcessList.OnClickListener() {
			public void onClick(ProcessList list, ProcessData process) {
				doOpenDetails(process);
			}
		});
		processListView.setOnCreateContextMenuListener(new ProcessList.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, ProcessData process) {
				// Stored so onContextItemSelected knows which process the chosen item applies to.
				selectedProcess = process;
				menu.setHeaderTitle(process.getDisplayName());
				MenuInflater inflater = new MenuInflater(HomeActivity.this);
				// The PROCESS_CONTROL_PANEL_SUPPORT flag decides which of the two menu resources
				// is inflated.
				inflater.inflate(SystemPanel.PROCESS_CONTROL_PANEL_SUPPORT ? R.menu.process_context_menu_with_cp : R.menu.process_context_menu, menu);
			}
		});
		mainLayout.addView(processListView);
		
		controlMenu = UIUtil.newControlMenu(this);
		controlMenu.setCompactWhenPossible(true);
		controlMenu.setLayoutParams(LayoutUtil.linear(true, false));
		
		DefaultMenuModel mainMenuModel = new DefaultMenuModel();
		mainMenuModel.addItem(new DefaultActionModel(res.getString(R.string.refresh),
				res.getDrawable(R.drawable.icon_refresh), new View.OnClickListener() {
					public void onClick(View v) {
						doRefresh();
					}
		}));
		DefaultActionModel endAllItem = new DefaultActionModel(res.getString(R.string.end_all),
				res.getDrawable(R.drawable.icon_stop), new View.OnClickListener() {
					public void onClick(View v) {
						doEndAllDialog();
					}
		});
	    // A long press skips the dialog and ends tasks with END_ALL.
	    endAllItem.setOnLongClickListener(new View.OnLongClickListener() {
	        public boolean onLongClick(View v) {
	            doEndAll(ProcessControl.END_ALL);
	            return false;
	        }
	    });
	    mainMenuModel.addItem(endAllItem);

		// Submenu with its own label and icon, added as the last item of the main menu. It is kept
		// in a field so onMenuKey can open or close it.
		extMenuModel = new DefaultMenuModel(res.getString(R.string.menu), res.getDrawable(R.drawable.icon_menu));
		extMenuModel.addItem(new DefaultActionModel(res.getString(R.string.options_menu_item_help),
				res.getDrawable(R.drawable.icon_help), new View.OnClickListener() {
					public void onClick(View v) {
						doHelp();
					}
		}));
		extMenuModel.addItem(new DefaultActionModel(res.getString(R.string.options_menu_item_about),
				res.getDrawable(R.drawable.icon_about), new View.OnClickListener() {
					public void onClick(View v) {
						doAbout();
					}
		}));
		extMenuModel.addItem(new DefaultActionModel(res.getString(R.string.options_menu_item_settings),
				res.getDrawable(R.drawable.icon_settings), new View.OnClickListener() {
					public void onClick(View v) {
						doSettings();
					}
		}));
		extMenuModel.addItem(new DefaultActionModel(res.getString(R.string.options_menu_item_sysinfo),
				res.getDrawable(R.drawable.icon_sysinfo), new View.OnClickListener() {
					public void onClick(View v) {
						doOpenSysInfo();
					}
		}));
		extMenuModel.addItem(new DefaultActionModel(res.getString(R.string.options_menu_item_monitor),
				res.getDrawable(R.drawable.icon_monitor), new View.OnClickListener() {
					public void onClick(View v) {
						doOpenMetrics();
					}
		}));
		// Full versions get the installer list entry, and other versions get the upgrade entry in
		// that slot.
		if (fullVersion) {
			extMenuModel.addItem(new DefaultActionModel(res.getString(R.string.options_menu_item_installer),
					res.getDrawable(R.drawable.icon_installer), new View.OnClickListener() {
						public void onClick(View v) {
							doOpenAppManager();
						}
			}));
		} else {
			extMenuModel.addItem(new DefaultActionModel(res.getString(R.string.options_menu_item_upgrade),
					res.getDrawable(R.drawable.icon_upgrade), new View.OnClickListener() {
						public void onClick(View v) {
							doOpenUpgrade();
						}
			}));
		}
		mainMenuModel.addItem(extMenuModel);

		// Only the item's visibility changes. The submenu stays in the model and in extMenuModel.
		if (!settings.isMenuButtonEnabled()) {
			controlMenu.setItemVisible(extMenuModel, false);
		}
		controlMenu.setModel(mainMenuModel);
		outerLayout.addView(controlMenu);
		
		// Checked on every call of createImpl, so a rebuild can show the welcome again while the
		// setting still asks for it.
		if (settings.isWelcomeMessageRequired()) {
			WelcomeMessage.show(this);
		}
	}
	
	private void doAbout() {
		Intent intent = new Intent(getBaseContext(), AboutActivity.class);
		startActivity(intent);
	}
	
    /**
     * Ends tasks with the given ProcessControl mode, then reloads the list so it matches the
     * result.
     */
    private void doEndAll(int mode) {
    	ProcessControl pc = new ProcessControl(this);
    	pc.endAllTasks(mode);
		doRefresh();
    }

	private void doEndAllDialog() {
		// Final so the dismiss listener can read the mode chosen in the dialog.
		final EndAllDialog endAllDialog = new EndAllDialog(this);
		endAllDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface iface) {
				// The five end modes end tasks; any other mode means the dialog was cancelled.
				switch (endAllDialog.getMode()) {
				case ProcessControl.END_INACTIVE:
				case ProcessControl.END_INACTIVE_BACKGROUND:
				case ProcessControl.END_ALL:
				case ProcessControl.END_ALL_EXCLUDED:
				case ProcessControl.END_ALL_EXCLUDED_SYSTEM:
					doEndAll(endAllDialog.getMode());
					break;
				default:
					break;
				}
			}
		});

		endAllDialog.show();
	}
	
    private void doHelp() {
        Intent intent = new Intent(getBaseContext(), HelpContentsActivity.class);
        startActivity(intent);
    }

	private void doOpenAppManager() {
		Intent intent = new Intent(getBaseContext(), InstallerListActivity.class);
		startActivity(intent);
	}

	private void doOpenDetails(ProcessData process) {
		Intent intent = new Intent(getBaseContext(), ProcessDetailsActivity.class);
		// putExtra takes a Parcelable or Serializable here, so ProcessDetailsActivity gets the
		// process under the key "process".
		intent.putExtra("process", process);
		startActivity(intent);
	}
	
	private void doOpenUpgrade() {
		Intent intent = new Intent(getBaseContext(), UpgradeActivity.class);
		startActivity(intent);
	}

	private void doOpenMetrics() {
		Intent intent = new Intent(getBaseContext(), MetricsActivity.class);
		startActivity(intent);
	}
	
    private void doSettings() {
        Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
        // Started for a result so onActivityResult can rebuild the screen after settings change.
        startActivityForResult(intent, RESULT_ID_SETTINGS);
    }
	
	private void doOpenSysInfo() {
		Intent intent = new Intent(getBaseContext(), DeviceInfoActivity.class);
		startActivity(intent);
	}

	/**
	 * Uses the activity's lock, shared with startMonitor and stopMonitor, so refreshes from the
	 * menu, from resume and from the end-task callback run one at a time.
	 */
	private synchronized void doRefresh() {
		processListView.update();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from any other request code are ignored, and the superclass is not called.
        switch (requestCode) {
            case RESULT_ID_SETTINGS:
                // Settings that need the layout to be rebuilt report APP_RESTART_REQUIRED.
                if (resultCode == SettingsActivity.APP_RESTART_REQUIRED) {
                	// The running monitor threads read the systemMonitor and processListView
                	// fields on each pass, so they move to the rebuilt views without a restart.
                	createImpl();
                }
                break;
            default:
                break;
        }
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		// Null when no process menu was built or its selection was already handled. Such items go
		// to the superclass.
		if (selectedProcess != null) {
			ProcessData process = selectedProcess;
			// Cleared before dispatch, so each selection needs a freshly built context menu.
			selectedProcess = null;
			switch (item.getItemId()) {
			case R.id.details:
				doOpenDetails(process);
				handled = true;
				break;
			case R.id.open:
				UIAction.openTask(this, process.getProcessName());
				handled = true;
				break;
			case R.id.end_task:
				UIAction.endProcess(this, process, new UIAction.OnOperationCompleteListener() {
					public void onOperationComplete() {
						// Refreshes only after UIAction reports the end operation complete.
						doRefresh();
					}
				});
				handled = true;
				break;
			case R.id.process_control_panel:
				UIAction.openPackageControlPanel(this, process.getProcessName());
				handled = true;
				break;
			default:
				// Item ids this activity does not know are passed to the superclass.
				handled = super.onContextItemSelected(item);
				break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createImpl();
    }
    
    @Override
	public void onMenuKey(int keyCode, KeyEvent event) {
    	// Toggles the submenu by its model, the same one createImpl added to the control menu.
    	controlMenu.openCloseMenu(extMenuModel);
    }

	@Override
	protected void onPause() {
		// Stops the meter threads before the activity leaves the foreground, so nothing keeps
		// polling while paused.
		stopMonitor();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every resume, before the meter threads start and before the list refreshes.
		MonitorService.verifyServiceState(this);

		startMonitor();
		doRefresh();
	}
	
    /**
     * Calling stopMonitor first means repeated resumes leave only the newest pair of threads
     * active. Older threads exit after their current sleep.
     */
    public synchronized void startMonitor() {
    	stopMonitor();
    	monitor = new Monitor();
    	slowMonitor = new SlowMonitor();
    	new Thread(monitor).start();
    	new Thread(slowMonitor).start();
    }
    
    /**
     * The threads are not interrupted. Each sees its flag only after its sleep of up to 2 s or 6
     * s, so one more update can run after this returns.
     */
    public synchronized void stopMonitor() {
    	if (monitor != null) {
    		monitor.completed = true;
    		monitor = null;
    	}
    	if (slowMonitor != null) {
    		slowMonitor.completed = true;
    		slowMonitor = null;
    	}
    }
    
	private class SlowMonitor implements Runnable {
		/**
		 * Volatile so a write from the UI thread in stopMonitor is seen by the loop on its own
		 * thread.
		 */
		private volatile boolean completed = false;
		
		public void run() {
			while (!completed) {
				// Null when the overview monitor setting is off, and then the loop only sleeps.
				if (systemMonitor != null) {
					systemMonitor.updateSlowMeters();
				}
				// An interrupt only cuts the sleep short. The loop keeps going until completed is
				// set.
				try {
					Thread.sleep(SLOW_METER_MONITOR_INTERVAL);
				} catch (InterruptedException ie) {
				}
			}
		}
	}
    
	private class Monitor implements Runnable {
		/**
		 * Volatile for the same reason as in SlowMonitor: stopMonitor writes it from another
		 * thread.
		 */
		private volatile boolean completed = false;
		
		public void run() {
			while (!completed) {
		        // Called on every pass, before the meters update, even when neither meter view
		        // exists.
		        Cpu.calculateUsage(false);
		        Network.getNetUsage();
		        if (systemMonitor != null) {
		        	systemMonitor.updateMeters();
		        }
		        // Null while createImpl is rebuilding the layout, so that pass skips the list.
		        if (processListView != null) {
		        	processListView.updateMeters();
		        }
				try {
					Thread.sleep(METER_MONITOR_INTERVAL);
				} catch (InterruptedException ie) {
				}
			}
		}
	}
}
