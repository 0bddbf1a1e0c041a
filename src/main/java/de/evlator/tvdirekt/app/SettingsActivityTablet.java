/*
 * Runs the tablet settings screen where the user builds their own channel groups by dragging
 * channels from a pool list on the right into an expandable list of groups on the left. Both lists
 * carry a DragAdapter in their view tag. The left one turns each drag event into live add, move,
 * sort and remove calls on the edit adapter, and the right one only marks the dragged pool row.
 * Changes reach the session through onChannelsSubmit, which starts a save activity or, without a
 * session, applies the result at once. onActivityResult then commits or rolls back the edited
 * groups. On the first refresh, an empty group set gets one new group and a dialog offering to
 * load a preselection.
 */
package de.evlator.tvdirekt.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.evlator.gong.app.PreselectionProgressActivity;
import de.evlator.gong.app.SaveSettingsProgressActivity;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.EditChannelGroup;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.tvdirekt.model.session.ChannelGroupChannelAdapter;
import de.evlator.tvdirekt.model.session.Session;
import de.evlator.tvdirekt.model.session.SettingsChannelGroupAdapterTablet;
import de.evlator.tvdirekt.model.session.SettingsEditChannelGroupAdapter;
import de.evlator.base.ui.animation.AlphaAnimationUtils;
import de.evlator.base.ui.animation.AnimationAdapter;
import de.evlator.base.ui.dialog.YesNoDialog;
import de.evlator.ui.dnd.DragAdapter;
import de.evlator.ui.dnd.DragData;
import de.evlator.ui.dnd.DragDrawableBuilder;
import de.evlator.ui.dnd.DragEvent;
import de.evlator.ui.util.SoftInputUtil;
import de.evlator.ui.util.TextWatcherAdapter;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;
import de.evlator.engine.util.Log;

import dalvodex.tvdirekt.R;

public class SettingsActivityTablet extends AbstractTabletKlackActivity implements IChannelSubmitter {

	/**
	 * Intent extra read on the first refresh to pick the secondary question layout;
	 * createMyChannelsIntent sets it to true.
	 */
	private static final String EXTRA_SECONDARY_QUESTION = "settingsSecondaryQuestion";

	/**
	 * Handler message that expands the group the dragged channel has hovered over.
	 */
	private static final int MSG_EXPAND = 1;
	/**
	 * Request codes run from 6 (save) to 7 (preselection); REQUEST_CODE_LAST is visible in the
	 * package as the highest code used here.
	 */
	private static final int REQUEST_CODE_FIRST = 5;
	private static final int REQUEST_CODE_SAVE_CHANNELS = REQUEST_CODE_FIRST + 1;
	private static final int REQUEST_CODE_PRESELECTION = REQUEST_CODE_FIRST + 2;
	static final int REQUEST_CODE_LAST = REQUEST_CODE_PRESELECTION;

	/**
	 * Cleared on the first onRefresh, so the empty-groups setup and the preselection question
	 * happen at most once per activity instance.
	 */
	private boolean aFirstShown = true;

	/**
	 * The fill/clear button is looked up after the main frame is set and is null-checked, so
	 * layouts without it still work.
	 */
	@Override
	protected void setupLayout() {
		super.setupLayout();
		setMainFrame(R.layout.mainframe_mychannels);
		final View vButton = findViewById(R.id.settings_button_fill_clear);
		if(vButton != null) {
			vButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					onFillClearClicked(v);
				}
			});
		}
	}

	/**
	 * Pushes the filter text into the pool list's adapter, so the shown channels narrow as the
	 * user types.
	 */
	@Override
	public void onChannelFilterChanged(final CharSequence pText) {
		((SettingsChannelGroupAdapterTablet) ViewUtil.findViewByClass(findViewById(R.id.settings_frame_all_channels), ListView.class).getAdapter()).setFilterText(pText.toString());
	}

	/**
	 * Wires up the left list of edited groups and the right pool list, their drag adapters and
	 * listeners. It then expands the first real group and shows the pool with the ALL_MAIN group
	 * selected.
	 */
	@Override
	protected void onCreate(final Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);

		final ExpandableListView listOwn = ViewUtil.findViewByClass(findViewById(R.id.settings_frame_own_channels), ExpandableListView.class);
		final ListView listAll = ViewUtil.findViewByClass(findViewById(R.id.settings_frame_all_channels), ListView.class);

		listOwn.setItemsCanFocus(true);

		final SettingsEditChannelGroupAdapter leftAdapter = new SettingsEditChannelGroupAdapter(AbstractSession.getInstance());
		listOwn.setAdapter(leftAdapter);

		final SettingsChannelGroupAdapterTablet rightAdapter = new SettingsChannelGroupAdapterTablet(listOwn);
		listAll.setAdapter(rightAdapter);
		// the filter field narrows the pool's channels as the user types
		((TextView) findViewById(R.id.settings_channel_filter)).addTextChangedListener(new TextWatcherAdapter() {
			@Override
			public void onTextChanged(final CharSequence pText, final int pStart, final int pBefore, final int pCount) {
				onChannelFilterChanged(pText);
			}
		});

		final SettingsEditListener pListener = new SettingsEditListener();
		listOwn.setOnGroupClickListener(pListener);

		// Drag target for the own-groups list. Its fields hold the channel or group id being
		// dragged and the group and child positions it currently sits at, and each field is -1
		// when unset.
		listOwn.setTag(new DragAdapter(listOwn, (ViewGroup)findViewById(de.gong.base.R.id.mainframe)) {
			private int aCurrentChannelId = -1;
			private int aCurrentChannelPos = -1;
			private int aCurrentGroupId = -1;
			private int aCurrentGroupPos = -1;
			// Set by action 1 so that the first group found to hold the dragged channel is
			// accepted as the channel's own row rather than refused as a duplicate.
			private boolean aOwnerStarted;
			// True while the channel hovers over a group that already held it; that group is then
			// neither edited nor sorted, and its row is not removed on leave.
			private boolean aIgnoreCurrentGroup;
			private Handler aHandler = new Handler(getMainLooper(), new Handler.Callback() {
				@Override
				public boolean handleMessage(final Message pMsg) {
					// MSG_EXPAND works like a manual group click: it collapses every other
					// expanded group, expands the hovered one and scrolls to it.
					switch(pMsg.what) {
					case MSG_EXPAND:
						if(aCurrentGroupPos != -1) {
							final int vCount = leftAdapter.getGroupCount();
							for(int i = 0; i < vCount; i = i + 1) {
								if((i != aCurrentGroupPos) && listOwn.isGroupExpanded(i)) {
									listOwn.collapseGroup(i);
								}
							}

							listOwn.expandGroup(aCurrentGroupPos, false);
							listOwn.smoothScrollToPosition(aCurrentGroupPos);
						}
						break;
					}
					return true;
				}
			});

			@Override
			public boolean onDragEvent(final DragEvent pEvent) {
				boolean vUpdate = false;
				switch(pEvent.action) {
				// The adapter calls below sit on the left of each || so that they always run; only
				// the notify flag is combined.
				case 1:
					aOwnerStarted = true;
					break;
				case 2:
					// drag data types: 1 = channel id, 2 = combined child id, 3 = combined group id
					if(pEvent.data.hasType(1)) {
						aCurrentChannelId = ((Number)pEvent.data.getData(1)).intValue();
					} else if(pEvent.data.hasType(2)) {
						final long vChannelGroupId = ((Number)pEvent.data.getData(2)).longValue();
						// A child id counts as a channel only when its top bit is set, and then
						// the low 32 bits are the channel id. For example, top bit set with a low
						// word of 42 gives 42; without the top bit the result is -1 and the drag
						// is not handled as a channel.
						aCurrentChannelId = (vChannelGroupId & 0x8000000000000000L) != 0L ? (int)(vChannelGroupId & 0xffffffffL) : -1;
					} else if(pEvent.data.hasType(3)) {
						// The group id is the upper 32 bits; 0x0000000700000000 gives 7.
						aCurrentGroupId = (int)(((Number)pEvent.data.getData(3)).longValue() >> 32);
					}
					break;
				case 3:
					if(aCurrentChannelId != -1) {
						final int vPos = listOwn.pointToPosition(pEvent.x, pEvent.y);
						final int vPosGroup = vPos != -1 ? ExpandableListView.getPackedPositionGroup(listOwn.getExpandableListPosition(vPos)) : -1;
						// Off the list or over the placeholder group, the drop is shown as
						// disabled and any pending auto-expand is cancelled.
						if((vPos == -1) || (listOwn.getExpandableListAdapter().getGroup(vPosGroup) == EditChannelGroup.PLACEHOLDER)) {
							pEvent.newState = DISABLED_STATE_SET;
							aHandler.removeMessages(MSG_EXPAND);
						} else {
							long vPosition = listOwn.getExpandableListPosition(vPos);
							int vPosChannel = ExpandableListView.getPackedPositionChild(vPosition);

							// Hovering over the header of an expanded group counts as child
							// position 0, so the channel sorts to the top of that group.
							if((vPosChannel == -1) && listOwn.isGroupExpanded(ExpandableListView.getPackedPositionGroup(vPosition))) {
								vPosChannel = 0;
							}
							final long vChannelId = leftAdapter.getCombinedChildId(leftAdapter.getGroupId(vPosGroup), aCurrentChannelId);
							// On entering a different group, the temporary row in the previous
							// group is removed unless that group already held the channel before
							// this drag.
							if(aCurrentGroupPos != vPosGroup) {
								boolean vUpdateForced = false;

								if((aCurrentGroupPos != -1) && !aIgnoreCurrentGroup) {
									vUpdateForced = leftAdapter.removeItem(leftAdapter.getCombinedChildId(leftAdapter.getGroupId(aCurrentGroupPos), aCurrentChannelId));
								}

								aHandler.removeMessages(MSG_EXPAND);
								aCurrentGroupPos = vPosGroup;
								aCurrentChannelPos = -1;
								// If the target group already holds the channel, it is accepted
								// only as the drag's own origin; otherwise the drop is disabled,
								// and aIgnoreCurrentGroup keeps the existing row from being moved
								// or removed.
								if(leftAdapter.hasItem(vChannelId)) {
									if(aOwnerStarted) {
										vUpdate = leftAdapter.setMovingItem(vChannelId) || vUpdateForced;
										aIgnoreCurrentGroup = false;
										aOwnerStarted = false;
										pEvent.newState = ENABLED_STATE_SET;
									} else {
										vUpdate = vUpdateForced;
										pEvent.newState = DISABLED_STATE_SET;
										aIgnoreCurrentGroup = true;
									}
								} else {
									boolean vUpdateGroup = leftAdapter.addItem(vChannelId) || vUpdateForced;
									vUpdate = leftAdapter.setMovingItem(vChannelId) || vUpdateGroup;
									aIgnoreCurrentGroup = false;
									pEvent.newState = ENABLED_STATE_SET;
								}
							}

							// While over a child row, the channel is re-sorted only when the child
							// position changes. Over a collapsed header, an expand is scheduled
							// once, 1000 ms later, and repeated moves do not restart the delay.
							if(!aIgnoreCurrentGroup) {
								if(vPosChannel != -1) {
									if(vPosChannel != aCurrentChannelPos) {
										vUpdate = (leftAdapter.sortItem(vChannelId, ExpandableListView.getPackedPositionForChild(aCurrentGroupPos, vPosChannel)) || vUpdate);
										aCurrentChannelPos = vPosChannel;
									}
								} else if(!aHandler.hasMessages(MSG_EXPAND)) {
									aHandler.sendEmptyMessageDelayed(MSG_EXPAND, 1000);
								}
							}
						}
					} else if(aCurrentGroupId != -1) {
						final int vPos = listOwn.pointToPosition(pEvent.x, pEvent.y);
						if(vPos != -1) {
							final long vPosition = listOwn.getExpandableListPosition(vPos);
							final int vPosGroup = ExpandableListView.getPackedPositionGroup(vPosition);
							if(aCurrentGroupPos != vPosGroup) {
								final long vGroupId = leftAdapter.getCombinedGroupId(aCurrentGroupId);
								boolean vUpdateGroup = leftAdapter.setMovingItem(vGroupId);
								if(!leftAdapter.hasItem(vGroupId)) {
									vUpdateGroup |= leftAdapter.addItem(vGroupId);
								}
								vUpdate = leftAdapter.sortItem(vGroupId, vPosition) | vUpdateGroup;
								aCurrentGroupPos = vPosGroup;
								pEvent.newState = ENABLED_STATE_SET;
							}
						}
					}
					break;
				// Action 4 first drops the channel row placed by this drag (not a pre-existing
				// one), then falls through to the shared reset.
				case 4:
					if((aCurrentGroupPos != -1) && (aCurrentChannelId != -1) && !aIgnoreCurrentGroup) {
						vUpdate = leftAdapter.removeItem(leftAdapter.getCombinedChildId(leftAdapter.getGroupId(aCurrentGroupPos), aCurrentChannelId));
					}
					// fall through
				case 6:
					// Action 6 clears the same state as 4 but keeps the placed row and submits the
					// edited groups.
					vUpdate = (leftAdapter.setMovingItem(-1L)) || vUpdate;

					aCurrentGroupId = aCurrentChannelId = aCurrentGroupPos = aCurrentChannelPos = -1;
					aIgnoreCurrentGroup = aOwnerStarted = false;
					aHandler.removeMessages(MSG_EXPAND);

					if(pEvent.action == 6) {
						onChannelsSubmit();
					}
					break;
				}
				// The list is refreshed only once per event, and only when some adapter call
				// reported a change.
				if(vUpdate) {
					leftAdapter.notifyDataSetChanged();
				}
				return true;
			}

			@Override
			public boolean accepts(final DragData pData) {
				// Accepts channel ids from the pool, combined child ids and combined group ids,
				// the three types read in action 2.
				return pData.hasType(2) ||
					   pData.hasType(1) ||
					   pData.hasType(3);
			}
		});

		listOwn.setOnItemLongClickListener(pListener);

		// Drag source for the pool: it only highlights the dragged channel while the drag runs and
		// clears the mark on actions 4 and 6.
		listAll.setTag(new DragAdapter(listAll, (ViewGroup)findViewById(de.gong.base.R.id.mainframe)) {
			@Override
			public boolean onDragEvent(final DragEvent pEvent) {
				switch(pEvent.action) {
				case 1:
				case 2:
					rightAdapter.setMovingItem(((Number)pEvent.data.getData(1)).intValue());
					break;
				case 4:
				case 6:
					rightAdapter.setMovingItem(-1L);
					break;
				}
				return true;
			}

			@Override
			public boolean accepts(final DragData pData) {
				// The getData(1) cast above relies on this filter, which lets only channel-id data
				// reach this list.
				return pData.hasType(1);
			}
		});

		// The placeholder group is never expanded; an empty adapter skips the getGroup(0) lookup.
		if(!listOwn.getExpandableListAdapter().isEmpty() && (listOwn.getExpandableListAdapter().getGroup(0) != EditChannelGroup.PLACEHOLDER)) {
			listOwn.expandGroup(0);
		}
		onMainChannelsChannelGroupSelected(ChannelGroup.ALL_MAIN);
		onShowMainChannels();

		findViewById(R.id.textChannelGroupSelected).setVisibility(View.INVISIBLE);
		findViewById(R.id.textChannelGroupSelectedPort).setVisibility(View.INVISIBLE);

		findViewById(R.id.textDateTimeSelected).setVisibility(View.INVISIBLE);
		findViewById(R.id.textDateTimeSelectedPort).setVisibility(View.INVISIBLE);
	}

	@Override
	public KlackViewEnum getCurrentKlackView() {
		return KlackViewEnum.settings;
	}

	/**
	 * Reloads both adapters and labels the fill/clear button by whether the edited groups contain
	 * channels: delete settings when they do, load preselection when they don't.
	 */
	@Override
	public void onRefresh() {
		super.onRefresh();
		final ExpandableListView listOwn = ViewUtil.findViewByClass(findViewById(R.id.settings_frame_own_channels), ExpandableListView.class);
		((SettingsEditChannelGroupAdapter)listOwn.getExpandableListAdapter()).refreshAdapter();
		((SettingsChannelGroupAdapterTablet) ViewUtil.findViewByClass(findViewById(R.id.settings_frame_all_channels), ListView.class).getAdapter()).refreshAdapter();

		final TextView vButton = (TextView) findViewById(R.id.settings_button_fill_clear);
		if(vButton != null) {
			if(((SettingsEditChannelGroupAdapter)listOwn.getExpandableListAdapter()).hasChannels()) {
				vButton.setText("Einstellungen löschen");
			} else {
				vButton.setText("Vorauswahl laden");
			}
		}

		// Tracken
		String vPageName = "Einstellungen";
		trackCurrentPageView(vPageName);

		if(aFirstShown) {
			aFirstShown = false;

			// With no edited groups, one named group is created and observers are notified before
			// expanding position 0, so the list has a group to expand.
			if(AbstractSession.getInstance().isEditChannelGroupsEmpty()) {
				AbstractSession.getInstance().clearEditUserChannelGroups();
				AbstractSession.getInstance().newEditUserChannelGroup().setName("Neue Sendergruppe");
				AbstractSession.getInstance().aEditUserChannelGroupsObservable.notifyChanged();

				listOwn.expandGroup(0);

				// Frage anzeigen, ob eine Vorauswahl geladen werden soll
				final Dialog dialog = new Dialog(this, de.tabjet.base.R.style.AppTheme_Dialog_Question);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				if(getIntent().getBooleanExtra(EXTRA_SECONDARY_QUESTION, false)) {
					dialog.setContentView(R.layout.popup_preselection_secondary_question);
				} else {
					dialog.setContentView(R.layout.popup_preselection_question);
				}

				// The first button loads a preselection through onFillClearClicked, which starts
				// the preselection activity when the list reports no channels.
				dialog.findViewById(R.id.popupdialog_button_0).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						onFillClearClicked(null);	// Vorauswahl wird geladen
						dialog.dismiss();
					}
				});

				dialog.findViewById(R.id.popupdialog_button_1).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						dialog.dismiss();
					}
				});

				dialog.show();
			}
		}
	}

	/**
	 * Showing more-frame content hides the channel pool, so the two never share the screen;
	 * hideMoreFrame shows the pool again.
	 */
	@Override
	boolean showMoreFrameContent(View pItem) {
		final boolean vResult = super.showMoreFrameContent(pItem);
		if(vResult) {
			onHideMainChannels();
		}
		return vResult;
	}

	@Override
	public void hideMoreFrame(View pItem) {
		super.hideMoreFrame(pItem);
		onShowMainChannels();
	}

	/**
	 * Public with a View parameter so it can be bound as a click handler; it does nothing if the
	 * pool frame is absent.
	 */
	public void onToggleMainChannels(View pItem) {
		final View vMainChannels = findViewById(R.id.settings_frame_all_channels);
		if(vMainChannels != null) {
			if(vMainChannels.getVisibility() != View.VISIBLE) {
				onShowMainChannels();
			} else {
				onHideMainChannels();
			}
		}
	}

	/**
	 * Hides a visible more frame first, then shows the pool and tells the edit adapter that the
	 * pool is visible.
	 */
	private void onShowMainChannels() {
		final View vMainChannels = findViewById(R.id.settings_frame_all_channels);
		if((vMainChannels != null) && (vMainChannels.getVisibility() != View.VISIBLE)) {
			if(getMoreFrame().getVisibility() == View.VISIBLE) {
				hideMoreFrame(null);
			}
			vMainChannels.setVisibility(View.VISIBLE);
			final ExpandableListView listOwn = ViewUtil.findViewByClass(findViewById(R.id.settings_frame_own_channels), ExpandableListView.class);
			((SettingsEditChannelGroupAdapter)listOwn.getExpandableListAdapter()).setMainChannelsVisible(true);
		}
	}

	/**
	 * Hiding the pool also closes its dropdown without animation and selects the sender navigation
	 * item.
	 */
	private void onHideMainChannels() {
		final View vMainChannels = findViewById(R.id.settings_frame_all_channels);
		if((vMainChannels != null) && (vMainChannels.getVisibility() == View.VISIBLE)) {
			vMainChannels.setVisibility(View.GONE);
			final ExpandableListView listOwn = ViewUtil.findViewByClass(findViewById(R.id.settings_frame_own_channels), ExpandableListView.class);
			((SettingsEditChannelGroupAdapter)listOwn.getExpandableListAdapter()).setMainChannelsVisible(false);
			onHideMainChannelsDropDown(false);
			setNavigationItemSelected(KlackViewEnum.sender, false, false);
		}
	}

	public void onToggleMainChannelsDropDown(final View pItem) {
		View vMainChannels = findViewById(R.id.settings_frame_all_channels);
		if (vMainChannels != null) {
			if(findViewById(R.id.dropdown).getVisibility() != View.VISIBLE) {
				onShowMainChannelsDropDown();
			} else {
				onHideMainChannelsDropDown(true);
			}
		}
	}

	/**
	 * A dropdown with a pending layout is measured AT_MOST within its parent's padded size before
	 * the fade-in, so it has a size when the animation starts.
	 */
	private void onShowMainChannelsDropDown() {
		final View vMainChannels = findViewById(R.id.settings_frame_all_channels);
        if (vMainChannels != null) {
	        final View vDropDown = vMainChannels.findViewById(R.id.dropdown);
	        if ((vDropDown != null) && (vDropDown.getVisibility() != View.VISIBLE)) {
	            vDropDown.scrollTo(0, 0);
	            vDropDown.invalidate();
	            vDropDown.setVisibility(View.VISIBLE);
				if(vDropDown.isLayoutRequested()) {
					final ViewGroup vParent = (ViewGroup)vDropDown.getParent();
					vDropDown.measure(View.MeasureSpec.makeMeasureSpec(vParent.getWidth() - vParent.getPaddingLeft() - vParent.getPaddingRight(), View.MeasureSpec.AT_MOST),
									  View.MeasureSpec.makeMeasureSpec(vParent.getHeight() - vParent.getPaddingTop() - vParent.getPaddingBottom(), View.MeasureSpec.AT_MOST));
					vParent.requestLayout();
				}
	            AlphaAnimationUtils.fadeIn(vDropDown, null);
	        }
			// The first ImageView inside the pool frame serves as the dropdown arrow: right while
			// open, down while closed.
			final ImageView vArrow = ViewUtil.findViewByClass(vMainChannels, ImageView.class);
			if(vArrow != null) {
				vArrow.setImageResource(R.drawable.arrow_right);
			}
        }
	}

	private void onHideMainChannelsDropDown(final boolean pAnimated) {
		final View vMainChannels = findViewById(R.id.settings_frame_all_channels);
        if (vMainChannels != null) {
	        final View vDropDown = vMainChannels.findViewById(R.id.dropdown);
	        if ((vDropDown != null) && (vDropDown.getVisibility() == View.VISIBLE)) {
	            if(pAnimated) {
	                // Visibility is set to GONE only when the fade-out ends, and the scroll is
	                // reset so the next opening starts at the top.
	                AlphaAnimationUtils.fadeOut(vDropDown, new AnimationAdapter() {
	                    @Override
			            public void onAnimationEnd(Animation animation) {
			                vDropDown.scrollTo(0, 0);
			                vDropDown.setVisibility(View.GONE);
			            }
	                });
	            } else {
	                vDropDown.setVisibility(View.GONE);
	            }
	        }
	        final ImageView vArrow = ViewUtil.findViewByClass(vMainChannels, ImageView.class);
			if(vArrow != null) {
				vArrow.setImageResource(R.drawable.arrow_down);
			}
        }
	}

	/**
	 * Points the pool's channel list at the chosen group's channel adapter and scrolls it to the
	 * top. Any other AdapterView in the pool frame is set to the group's position, then the
	 * dropdown is closed and the title is updated.
	 */
	@SuppressWarnings("unchecked")
	public void onMainChannelsChannelGroupSelected(final ChannelGroup pChannelGroup) {
		// Kanalgruppe setzen
		final ChannelGroupChannelAdapter vAdapter = Session.getInstance().getMainChannelGroupChannelAdapter(pChannelGroup.getId());
		for(AdapterView<?> vChannels : ViewUtil.findViewsByClass(findViewById(R.id.settings_frame_all_channels), AdapterView.class)) {
			if(vChannels.getAdapter() instanceof SettingsChannelGroupAdapterTablet) {
				((SettingsChannelGroupAdapterTablet)vChannels.getAdapter()).setAdapter(vAdapter);
				((AbsListView)vChannels).smoothScrollToPosition(0);
			} else {
				vChannels.setSelection(ChannelGroup.findItemPosition(pChannelGroup, Session.getInstance().getMainAllChannelGroups()));
			}
		}

		// Dropdown-Menü schließen
		onHideMainChannelsDropDown(true);

		// Kanalgruppe setzen
		final View vMainChannels = findViewById(R.id.settings_frame_all_channels);
		if(vMainChannels != null) {
			final View vTitle = vMainChannels.findViewById(de.gong.base.R.id.item_title);
			if(vTitle instanceof TextView) {
				((TextView)vTitle).setText(Helper.selectNotNull(pChannelGroup.getNameClean(), ""));
			}
		}
	}

	/**
	 * Does nothing unless the edited groups are dirty. With a session, the save activity runs
	 * under request code 6, and if no intent is created nothing happens. Without a session,
	 * success is applied at once and the screen refreshed.
	 */
	@Override
	public void onChannelsSubmit() {
		final AbstractSession vSession = AbstractSession.getInstance();
		if(vSession.isEditUserChannelGroupsDirty()) {
			if(vSession.hasSession()) {
				final Intent vIntent = SaveSettingsProgressActivity.createIntent(this, true, false);
				if(vIntent != null) {
					clearShortMessage();
					startActivityForResult(vIntent, REQUEST_CODE_SAVE_CHANNELS);
				}
			} else {
				onActivityResult(REQUEST_CODE_SAVE_CHANNELS, Activity.RESULT_OK, null);
				doRefresh();
			}
		}
	}

	/**
	 * Both request codes are handled here first, then every result is passed on to super.
	 */
	@Override
	protected void onActivityResult(final int pRequestCode, final int pResultCode, final Intent pData) {
		switch(pRequestCode) {
			case REQUEST_CODE_SAVE_CHANNELS:
				onHandleSaveChannelsResult(pResultCode, pData);
				break;
			case REQUEST_CODE_PRESELECTION:
				onHandlePreselectionResult(pResultCode, pData);
				break;
		}
		super.onActivityResult(pRequestCode, pResultCode, pData);
	}

	/**
	 * On success the edits are committed, and the current view switches to the main channels when
	 * the user has no groups left, otherwise to the user's groups. Any other result rolls back the
	 * edits and shows a failure message.
	 */
	private void onHandleSaveChannelsResult(final int pResultCode, final Intent pData) {
		if(pResultCode == Activity.RESULT_OK) {
			final AbstractSession vSession = AbstractSession.getInstance();
			vSession.commitEditUserChannelGroups();
			if(vSession.isUserChannelGroupsEmpty()) {
				vSession.switchCurrentToMain();
			} else {
				vSession.switchCurrentToUser();
			}
		} else {
			AbstractSession.getInstance().rollbackEditUserChannelGroups();
			setShortMessage(de.gong.base.R.string.textShortMessageSaveChangesFailed);
		}
	}

	/**
	 * After a loaded preselection, the result is submitted for saving, the first real group is
	 * expanded and the adapter's delete state is cleared.
	 */
	private void onHandlePreselectionResult(final int pResultCode, final Intent pData) {
		if(pResultCode == Activity.RESULT_OK) {
			onChannelsSubmit();

			final ExpandableListView listOwn = ViewUtil.findViewByClass(getMainFrame(), ExpandableListView.class);
			final SettingsEditChannelGroupAdapter vAdapter = listOwn != null ? (SettingsEditChannelGroupAdapter) listOwn.getExpandableListAdapter() : null;
			if(vAdapter != null) {
				if(vAdapter.getGroup(0) != EditChannelGroup.PLACEHOLDER) {
					listOwn.expandGroup(0);
				}
				vAdapter.clearDelete();
			}
		}
	}

	@Override
	protected void onPause() {
		// The keyboard is hidden before super.onPause while the views are still in place.
		SoftInputUtil.hideSoftKeyboardRecursive(findViewById(de.gong.base.R.id.mainframe));
		super.onPause();
	}

	/**
	 * Acts as clear when the edited groups hold channels and as fill otherwise.
	 */
	public void onFillClearClicked(final View pItem) {
		final ExpandableListView listOwn = ViewUtil.findViewByClass(findViewById(R.id.settings_frame_own_channels), ExpandableListView.class);
		if(listOwn != null) {
			if(((SettingsEditChannelGroupAdapter)listOwn.getExpandableListAdapter()).hasChannels()) {
				// Ausgefüllt -> löschen
				final YesNoDialog vDialog = new YesNoDialog(SettingsActivityTablet.this, de.gong.base.R.style.AppTheme_Dialog_LoginQuestion) {
					@Override
					public void onYesPressed() {
						// A fresh named group is added and submitted only when the clear reports
						// success; the dialog closes either way.
						if(AbstractSession.getInstance().clearEditUserChannelGroups()) {
							AbstractSession.getInstance().newEditUserChannelGroup().setName("Neue Sendergruppe");
							onChannelsSubmit();
						}
						dismiss();
					}

					@Override
					public void onNoPressed() {
						dismiss();
					}
				};
				vDialog.setTitle(null);
				vDialog.setMessage("Wirklich alle Einstellungen löschen?");
				vDialog.setCancelable(true);
				vDialog.setCanceledOnTouchOutside(true);
				vDialog.show();
			} else {
				startActivityForResult(PreselectionProgressActivity.createIntent(this), REQUEST_CODE_PRESELECTION);
			}
		}
	}

	/**
	 * Builds the settings intent with the secondary-question flag set, so the first-run dialog
	 * uses the secondary layout.
	 */
	static Intent createMyChannelsIntent(final Context pFrom) {
		final Intent vIntent = createIntent(pFrom, SettingsActivityTablet.class);
		vIntent.putExtra(EXTRA_SECONDARY_QUESTION, true);
		return vIntent;
	}

	/**
	 * Handles group clicks and long presses in the own-groups list; aPoint is reused to read the
	 * last touch location.
	 */
	private class SettingsEditListener implements ExpandableListView.OnGroupClickListener, AdapterView.OnItemLongClickListener {
		private PointF aPoint = new PointF();

		@Override
		public boolean onGroupClick(final ExpandableListView pParent, final View pHeader, final int pGroupPosition, final long pId) {
			// Returning false for an expanded group leaves the list's own handling to collapse it.
			if(pParent.isGroupExpanded(pGroupPosition)) {
				return false;
			} else {
				final ExpandableListAdapter pAdapter = pParent.getExpandableListAdapter();
				// Clicking the placeholder creates a new edit group and submits it before the
				// expand below, which then opens the new group.
				if(pAdapter.getGroup(pGroupPosition) == EditChannelGroup.PLACEHOLDER) {
					AbstractSession.getInstance().newEditUserChannelGroup();
					onChannelsSubmit();
				}

				final int vCount = pAdapter.getGroupCount();
				for(int i = 0; i < vCount; i = i + 1) {
					if((i != pGroupPosition) && pParent.isGroupExpanded(i)) {
						pParent.collapseGroup(i);
					}
				}

				pParent.expandGroup(pGroupPosition, false);
				pParent.smoothScrollToPosition(pGroupPosition);
				return true;
			}
		}

		@Override
		public boolean onItemLongClick(final AdapterView<?> pParent, View pView, final int pPosition, final long pId) {
			Log.e(this, ".onItemLongClick(...)");
			final de.evlator.ui.ExpandableListView vListOwn = (de.evlator.ui.ExpandableListView) pParent;
			while((pView != null) && (pView.getTag() == null)) {
				pView = (View) pView.getParent();
			}
			if(pView != null) {
				final Object vAdapter = ((View)pView.getParent()).getTag();
				if(vAdapter instanceof DragAdapter) {
					final View v = (((ViewGroup)pView).getChildAt(0));
					View vDelete = v.findViewById(de.gong.base.R.id.item_delete);
					if(vDelete != null) {
						vDelete.setVisibility(View.INVISIBLE);
					}

					final int vCount = vListOwn.getExpandableListAdapter().getGroupCount();
					for(int i = 0; i < vCount; i = i + 1) {
						if(vListOwn.isGroupExpanded(i)) {
							vListOwn.collapseGroup(i);
						}
					}

					vListOwn.getLastTouchLocation(aPoint);
					((DragAdapter)vAdapter).startDrag(new SettingsEditChannelGroupAdapter.ChannelGroupDragData(pId), v,
						(int) (aPoint.x - pView.getLeft()), (int) (aPoint.y - pView.getTop()),
						DragDrawableBuilder.build(v),
						(int) (pView.getLeft() - aPoint.x - v.getLeft()), -v.getHeight() / 2);
					return true;
				}
			}
			// False lets the press fall through when no tagged view or DragAdapter is found.
			return false;
		}
	}

}
