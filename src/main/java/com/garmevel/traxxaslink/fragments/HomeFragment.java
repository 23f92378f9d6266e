/*
 * Runs the home screen: a grid of navigation buttons, the active vehicle's image and name, and a
 * ticker that rotates through news headlines from RSS XML stored in shared settings. onViewCreated
 * looks up the views and routes their clicks to onClick, which pushes other screens through the
 * activity. Between onStart and onStop the fragment listens for two notifications, and
 * handleNotification moves activeVehicleChanged or processRSSFeed onto the UI thread.
 * processRSSFeed parses the XML with RSSParser into _rssList and schedules rssTimerTask, which
 * shows the next headline and stores its link as the tag that the ticker's click handler opens in
 * a browser screen. onResume starts this rotation and onPause stops it.
 */
package com.garmevel.traxxaslink.fragments;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmevel.traxxaslink.MainActivity;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;
import com.garmevel.traxxaslink.util.GarmevelRSSModel;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class HomeFragment extends GarmevelFragment implements View.OnClickListener, NotificationObserver {

	private ImageButton _dashboardImageButton;
	private ImageButton _mediaImageButton;
	private ImageButton _garageImageButton;
	private ImageButton _supportImageButton;
	private ImageButton _trainingModeImageButton;
	private ImageButton _bluetoothImageButton;
	private ImageButton _driveEffectsImageButton;
	private ImageButton _profilesImageButton;
	private ImageButton _selectModelImageButton;
	private TextView _dashboardImageTextView;
	private TextView _mediaImageTextView;
	private TextView _garageImageTextView;
	private TextView _supportImageTextView;
	private TextView _trainingModeImageTextView;
	private TextView _bluetoothImageTextView;
	private TextView _driveEffectsImageTextView;
	private TextView _profilesImageTextView;
	private TextView _selectModelImageTextView;

	private Button _garmevelLinkLogoButton;
	private Button _garmevelLinkVehicleButton;
	private ImageView _modelImageView;
	private ImageView _modelOverlayImageView;
	private TextView _modelNameTextView;
	private LinearLayout _rssFeedContainer;
	private TextView _rssFeedTextView;

	/**
	 * Stays null until a parse yields at least one item. It is read by the timer runnable and the
	 * ticker click handler, and it is replaced only by processRSSFeed.
	 */
	private List<GarmevelRSSModel> _rssList = null;
	/**
	 * Starts at -1 so that the first tick's (index + 1) % size gives 0, the first headline.
	 */
	private int _rssListCurrentIndex = -1;
	private boolean _firstAppearance = true;
	/**
	 * _rssTimer and _rssTimerTask are set together and cancelled and nulled together, so one being
	 * non-null implies the other is too.
	 */
	private Timer _rssTimer = null;
	private TimerTask _rssTimerTask = null;
	/**
	 * Created with no Looper argument, so it posts to the looper of the thread that constructs the
	 * fragment.
	 */
	private final Handler _rssHandler = new Handler();

	public HomeFragment() {
		_titleResourceId = R.string.Title_Home;
		_trackingTitle = "home";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated without attaching to the container, so getRootView below returns this same
		// view.
		firstBinding = inflater.inflate(R.layout.fragment_home, container, false);
		return firstBinding.getRootView();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The isAlive check matters because adding a listener to an observer that is no longer
		// alive throws IllegalStateException.
		ViewTreeObserver viewTreeObserver = firstBinding.getViewTreeObserver();
		if (viewTreeObserver.isAlive()) {
			// This runs on every global layout pass, after the lookups below have filled the
			// fields, and applies the activity's icon and label sizes where a view lacks them, so
			// that applying them does not start another layout pass. Null entries are views absent
			// from the layout.
			viewTreeObserver.addOnGlobalLayoutListener(() -> {
				if (_activity == null)
					return;

				// Resize buttons.

				ImageButton[] imageButtonArray = new ImageButton[]{
						_dashboardImageButton, _mediaImageButton, _garageImageButton, _supportImageButton, _trainingModeImageButton, _bluetoothImageButton, _driveEffectsImageButton, _profilesImageButton, _selectModelImageButton
				};
				ImageButton imageButton;
				// The bound of 9 matches the length of both arrays.
				for (int i = 0; i < 9; ++i) {
					imageButton = imageButtonArray[i];
					// Width and height are set together, so checking only the width is enough to
					// see whether a button was already resized.
					if (imageButton != null && imageButton.getLayoutParams().width != _activity.iconSizePx) {
						// The fresh params replace whatever params the layout gave the button.
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						layoutParams.width = _activity.iconSizePx;
						layoutParams.height = _activity.iconSizePx;
						imageButton.setLayoutParams(layoutParams);
					}
				}

				TextView[] labelArray = new TextView[]{
						_dashboardImageTextView, _mediaImageTextView, _garageImageTextView, _supportImageTextView, _trainingModeImageTextView, _bluetoothImageTextView, _driveEffectsImageTextView, _profilesImageTextView, _selectModelImageTextView
				};
				TextView label;
				for (int i = 0; i < 9; ++i) {
					label = labelArray[i];
					// For labels the height is the marker, and the text size is updated in the
					// same step.
					if (label != null && label.getLayoutParams().height != _activity.iconLabelHeightPx) {
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						layoutParams.height = _activity.iconLabelHeightPx;
						label.setTextSize(TypedValue.COMPLEX_UNIT_PX, _activity.iconLabelTextSizePx);
						label.setLayoutParams(layoutParams);
					}
				}
			});
		}

		// Transparent so that whatever the activity draws behind the fragment shows through.
		firstBinding.setBackgroundColor(Color.TRANSPARENT);

		// Each button is optional in the layout. Its label is looked up only when the button
		// exists, so a missing button leaves its label null as well, and the layout listener skips
		// both.
		_dashboardImageButton = firstBinding.findViewById(R.id.image_button_dashboard);
		if (_dashboardImageButton != null) {
			_dashboardImageButton.setOnClickListener(this);
			_dashboardImageTextView = firstBinding.findViewById(R.id.text_button_dashboard);
		}

		_mediaImageButton = firstBinding.findViewById(R.id.image_button_media);
		if (_mediaImageButton != null) {
			_mediaImageButton.setOnClickListener(this);
			_mediaImageTextView = firstBinding.findViewById(R.id.text_button_media);
		}

		_garageImageButton = firstBinding.findViewById(R.id.image_button_garage);
		if (_garageImageButton != null) {
			_garageImageButton.setOnClickListener(this);
			_garageImageTextView = firstBinding.findViewById(R.id.text_button_garage);
		}

		_supportImageButton = firstBinding.findViewById(R.id.image_button_support);
		if (_supportImageButton != null) {
			_supportImageButton.setOnClickListener(this);
			_supportImageTextView = firstBinding.findViewById(R.id.text_button_support);
		}

		_trainingModeImageButton = firstBinding.findViewById(R.id.image_button_training_mode);
		if (_trainingModeImageButton != null) {
			_trainingModeImageButton.setOnClickListener(this);
			_trainingModeImageTextView = firstBinding.findViewById(R.id.text_button_training_mode);
		}

		_bluetoothImageButton = firstBinding.findViewById(R.id.image_button_bluetooth);
		if (_bluetoothImageButton != null) {
			_bluetoothImageButton.setOnClickListener(this);
			_bluetoothImageTextView = firstBinding.findViewById(R.id.text_button_bluetooth);
		}

		_driveEffectsImageButton = firstBinding.findViewById(R.id.image_button_drive_effects);
		if (_driveEffectsImageButton != null) {
			_driveEffectsImageButton.setOnClickListener(this);
			_driveEffectsImageTextView = firstBinding.findViewById(R.id.text_button_drive_effects);
		}

		_profilesImageButton = firstBinding.findViewById(R.id.image_button_profiles);
		if (_profilesImageButton != null) {
			_profilesImageButton.setOnClickListener(this);
			_profilesImageTextView = firstBinding.findViewById(R.id.text_button_profiles);
		}

		_selectModelImageButton = firstBinding.findViewById(R.id.image_button_select_model);
		if (_selectModelImageButton != null) {
			_selectModelImageButton.setOnClickListener(this);
			_selectModelImageTextView = firstBinding.findViewById(R.id.text_button_select_model);
		}

		// The logo and vehicle buttons share onClick branches with the bluetooth and model-select
		// buttons.
		_garmevelLinkLogoButton = firstBinding.findViewById(R.id.button_garmevel_link_logo);
		if (_garmevelLinkLogoButton != null)
			_garmevelLinkLogoButton.setOnClickListener(this);

		_garmevelLinkVehicleButton = firstBinding.findViewById(R.id.button_garmevel_link_vehicle);
		if (_garmevelLinkVehicleButton != null)
			_garmevelLinkVehicleButton.setOnClickListener(this);

		_modelNameTextView = firstBinding.findViewById(R.id.vehicle_name_textview);
		_modelImageView = firstBinding.findViewById(R.id.image_model);
		_modelOverlayImageView = firstBinding.findViewById(R.id.image_model_overlay);

		_rssFeedContainer = firstBinding.findViewById(R.id.rss_feed_container);
		_rssFeedTextView = firstBinding.findViewById(R.id.rss_feed_textview);
		if (_rssFeedTextView != null) {
			// Stays blank until the first timer tick fills in a headline.
			_rssFeedTextView.setText("");
			_rssFeedTextView.setOnClickListener(v2 -> {
				if (_activity == null)
					return;

				if ((_rssList != null) && !_rssList.isEmpty()) {
					// The index is still -1 before the first tick, which passes this check. In
					// that case the tag is unset, so the instanceof test below stops the click.
					if (_rssListCurrentIndex < _rssList.size()) {
						Object obj = _rssFeedTextView.getTag();
						// The tag is the link of the headline currently shown. A null tag fails
						// instanceof, so a click does nothing then.
						if (obj instanceof String) {
							String urlStr = (String) obj;
							if (!urlStr.isEmpty()) {
								synchronized (this) {
									Bundle bundle = new Bundle();
									bundle.putString("url", urlStr);

									_activity.pushFragment(R.layout.fragment_browser, bundle);
								}
							}
						}
					}
				}
			});
		}

		// If the base class has not set _activity yet, falls back to the main activity held by the
		// MainViewModel singleton.
		if (_activity == null)
			_activity = MainViewModel.instance.getMainActivity();

		if (_activity != null)
			_activity.loadBackground(R.drawable.backgrounds_bart_menu_background_dark_2x);
	}

	@Override
	public void onStart() {

		super.onStart();
		// Registration here is paired with removal in onStop under the same names, so
		// notifications arrive only while the fragment is started. The names must match those
		// tested in handleNotification.
		if (_mainViewModel.notificationCenter != null) {
			_mainViewModel.notificationCenter.addObserver(this, "TLActiveVehicleChangedNotification");
			_mainViewModel.notificationCenter.addObserver(this, "TLRSSFeedUpdatedNotification");
		}
	}

	@Override
	public void onStop() {

		super.onStop();
		if (_mainViewModel.notificationCenter != null) {
			_mainViewModel.notificationCenter.removeObserver(this, "TLActiveVehicleChangedNotification");
			_mainViewModel.notificationCenter.removeObserver(this, "TLRSSFeedUpdatedNotification");
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// If any of these is null, the whole refresh below is skipped, including the ticker start.
		if ((_link == null) || (_activity == null) || (_mainViewModel == null))
			return;

		// Refreshes the vehicle view in case the vehicle changed while the fragment was stopped,
		// since no notifications arrive then.
		activeVehicleChanged();

		// The home screen shows no toolbar or nav bar. Their texts and delegate are cleared before
		// hiding so that nothing from the previous screen remains attached.
		if (_activity.navBar != null) {
			_activity.navBar.setBackText("");
			_activity.navBar.setActionText("");
			_activity.navBar.setDelegate(null);

			_activity.toolBar.setVisibility(View.GONE);
			_activity.navBar.setVisibility(View.GONE);
		}

		// When the feed is disabled, the container is hidden and any running rotation is stopped.
		// Otherwise processRSSFeed may still set the container to INVISIBLE if no XML is stored.
		if (_mainViewModel.isRSSFeedDisabled()) {
			_rssFeedContainer.setVisibility(View.GONE);
			if (_rssTimer != null) {
				_rssTimer.cancel();
				_rssTimerTask.cancel();
				_rssTimer = null;
				_rssTimerTask = null;
			}
		} else {
			_rssFeedContainer.setVisibility(View.VISIBLE);
			processRSSFeed();
		}

		if (_firstAppearance) {
			_firstAppearance = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// The rotation is started again by processRSSFeed when the fragment resumes.
		if (_rssTimer != null) {
			_rssTimer.cancel();
			_rssTimerTask.cancel();
			_rssTimer = null;
			_rssTimerTask = null;
		}
	}

	@Override
	public void onClick(View view) {

		// Buttons are matched by identity with the fields. A button missing from the layout is
		// null and can never equal the clicked view.
		if ((_activity == null) || (_mainViewModel == null))
			return;

		if (view == _garageImageButton) {
			_activity.pushFragment(R.layout.fragment_garage);
		} else if (view == _mediaImageButton) {
			_activity.pushFragment(R.layout.fragment_media);
		} else if (view == _supportImageButton) {
			_activity.pushFragment(R.layout.fragment_support);
		} else if (view == _dashboardImageButton) {
			_activity.pushFragment(R.layout.fragment_dashboard);
		} else if (view == _trainingModeImageButton) {
			// Training mode needs a transmitter link unless screens are unblocked. Otherwise a
			// toast explains the requirement instead of opening the screen.
			if (!_link.isLinkAvailable() && (!_mainViewModel.screensUnblocked())) {
				Toast.makeText(_activity, R.string.Alert_TransmitterLinkRequired_Message, Toast.LENGTH_LONG).show();
			} else {
				_activity.pushFragment(R.layout.fragment_training_mode);
			}
		} else if (view == _driveEffectsImageButton) {
			_activity.pushFragment(R.layout.fragment_drive_effects);
		} else if (view == _profilesImageButton) {
			_activity.pushFragment(R.layout.fragment_profiles);
		} else if ((view == _selectModelImageButton) || (view == _garmevelLinkVehicleButton)) {
			_activity.pushFragment(R.layout.fragment_model_select);
		} else if ((view == _garmevelLinkLogoButton) || (view == _bluetoothImageButton)) {
			// Bluetooth LE support is checked first. The screen is pushed only when
			// validateBluetooth returns true for the LAUNCH_BLUETOOTH_SCREEN action.
			PackageManager packageManager = _activity.getPackageManager();
			if ((packageManager == null) || (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))) {
				MainViewModel.instance.log(Log.ERROR, TAG, "This device does not support bluetooth low energy (BLE)");
				Toast.makeText(_activity, R.string.Android_Toast_NoBluetoothLowEnergy, Toast.LENGTH_LONG).show();
				return;
			}
			if (_activity.validateBluetooth(MainActivity.BTResultAction.LAUNCH_BLUETOOTH_SCREEN)) {
				_activity.pushFragment(R.layout.fragment_bluetooth);
			}
		}
	}

	/**
	 * Works only when a link and a vehicle exist. Without a model, both images are hidden and the
	 * name text is left unchanged.
	 */
	private void activeVehicleChanged() {

		if ((_link == null) || (_link.vehicle == null))
			return;

		MainViewModel.instance.log(Log.INFO, TAG, String.format(Locale.US, "The current vehicle is \"%s\"", _link.vehicle.get_name()));

		TLVehicleModel vehicleModel = _link.vehicle.get_model();
		if (vehicleModel == null) {
			_modelImageView.setVisibility(View.INVISIBLE);
			_modelOverlayImageView.setVisibility(View.INVISIBLE);
			return;
		}

		Bitmap bitmap;

		String imageFilePath = vehicleModel.getVehicleBodyImagePath();
		String overlayImageFilePath = vehicleModel.getVehicleOverlayImagePath();

		// Each image is handled on its own. An empty path or a failed decode sets it to INVISIBLE,
		// which keeps its space in the layout.
		if (!TextUtils.isEmpty(imageFilePath)) {
			bitmap = MainViewModel.instance.loadEncryptedBitmap(imageFilePath);
			if (bitmap != null) {
				_modelImageView.setImageBitmap(bitmap);
				_modelImageView.setVisibility(View.VISIBLE);
			} else
				_modelImageView.setVisibility(View.INVISIBLE);
		} else
			_modelImageView.setVisibility(View.INVISIBLE);

		if (!TextUtils.isEmpty(overlayImageFilePath)) {
			bitmap = MainViewModel.instance.loadEncryptedBitmap(overlayImageFilePath);
			if (bitmap != null) {
				_modelOverlayImageView.setImageBitmap(bitmap);
				_modelOverlayImageView.setVisibility(View.VISIBLE);
			} else
				_modelOverlayImageView.setVisibility(View.INVISIBLE);
		} else
			_modelOverlayImageView.setVisibility(View.INVISIBLE);

		// The name is shown in upper case only when the vehicle's name differs from its model's
		// name. For example, a vehicle named "Red Truck" of another model shows "RED TRUCK". A
		// matching name collapses the view with GONE.
		if (!_link.vehicle.get_name().equals(vehicleModel.get_name())) {
			_modelNameTextView.setText(_link.vehicle.get_name().toUpperCase());
			_modelNameTextView.setVisibility(View.VISIBLE);
		} else
			_modelNameTextView.setVisibility(View.GONE);
	}

	private void processRSSFeed() {

		// The feed XML is read from shared settings under the key "kKey_RSS_Feed", so this works
		// offline from the last stored copy.
		String rssXML = _mainViewModel.sharedSettings.getString("kKey_RSS_Feed", null);
		if ((rssXML == null) || rssXML.isEmpty()) {
			if (_rssFeedContainer != null)
				_rssFeedContainer.setVisibility(View.INVISIBLE);
			return;
		}

		MainViewModel.instance.log(Log.INFO, TAG, "Processing RSS feed XML.");
		try {
			InputSource is = new InputSource();
			is.setEncoding("UTF-8");
			is.setCharacterStream(new StringReader(rssXML));

			SAXParserFactory spf = SAXParserFactory.newInstance();
			// RSSParser matches elements by local name, which a parser fills in only when it is
			// namespace aware.
			spf.setNamespaceAware(true);

			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// Never resolve external entities referenced by the feed.
			xr.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

			RSSParser parser = new RSSParser();
			xr.setContentHandler(parser);

			// On a parse or configuration error, the catch below only prints the trace, leaving
			// the previous list and timer in place.
			xr.parse(is);
			// Only a non-empty result replaces the list. The index is not reset, but the modulo in
			// the timer keeps it in range. For example, index 7 with a new list of 3 items moves
			// to 8 % 3 = 2.
			if ((parser.list != null) && !parser.list.isEmpty()) {
				_rssList = parser.list;
				_rssFeedTextView.setText("");
				_rssFeedContainer.setVisibility(View.VISIBLE);

				// Any earlier timer is cancelled first, so only one rotation runs at a time.
				if (_rssTimer != null) {
					_rssTimer.cancel();
					_rssTimerTask.cancel();
					_rssTimer = null;
					_rssTimerTask = null;
				}

				_rssTimerTask = new HomeFragment.rssTimerTask();
				// Timer(false) uses a non-daemon thread. The first headline appears after 1000 ms
				// and then changes every 6000 ms.
				_rssTimer = new Timer(false);
				_rssTimer.schedule(_rssTimerTask, (long) 1000, (long) 6000);
			}
		} catch (ParserConfigurationException | SAXException | IOException e) {
			e.printStackTrace();
		}
	}

	protected boolean item = false;

	/**
	 * SAX handler that collects a title and a link for each item element, in document order.
	 */
	private static class RSSParser extends DefaultHandler {
		List<GarmevelRSSModel> list = null;
		GarmevelRSSModel rssModel = null;
		StringBuilder builder;

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			// The list is created at the start of each document, so every parse starts empty.
			list = new ArrayList<>();
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			// The buffer is reset at every start tag, so at an end tag it holds only the text
			// since the most recent start tag. That text is the whole content of a title or link
			// that has no child elements.
			builder = new StringBuilder();
			if (localName.equals("item"))
				rssModel = new GarmevelRSSModel();
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);

			switch (localName) {
				case "title":
					// A title or link seen before the first item, such as the channel's own, is
					// ignored because rssModel is still null.
					if (rssModel != null)
						rssModel.setTitle(builder.toString());
					break;
				case "link":
					if (rssModel != null)
						rssModel.setLink(builder.toString());
					break;
				case "item":
					// The item is added when it closes, after its title and link have been set.
					list.add(rssModel);
					break;
				default:
					break;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			String s = new String(ch, start, length);
			// A parser may deliver one element's text in several chunks, so each chunk is appended
			// rather than assigned.
			builder.append(s);
		}
	}

	/**
	 * A non-static inner class so the task can read and update the fragment's feed fields. It runs
	 * on the Timer thread, posts to _rssHandler, and the posted runnable then moves the view work
	 * onto the activity's UI thread.
	 */
	public class rssTimerTask extends TimerTask {
		private final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (_activity != null)
					_activity.runOnUiThread(() -> {
						if (_rssList != null && !_rssList.isEmpty()) {
							if (_rssFeedContainer != null) {
								// Fades the container in on each change so the switch between
								// headlines is visible.
								Animation animation = AnimationUtils.loadAnimation(_activity, android.R.anim.fade_in);
								_rssFeedContainer.startAnimation(animation);
							}
							// Advances with wraparound. With three items, the index goes -1, 0, 1,
							// 2, 0.
							_rssListCurrentIndex = (_rssListCurrentIndex + 1) % _rssList.size();
							GarmevelRSSModel rssFeedArticle = _rssList.get(_rssListCurrentIndex);
							if (_rssFeedTextView != null) {
								_rssFeedTextView.setText(rssFeedArticle.getTitle());
								// The tag carries the link that the ticker click handler opens.
								_rssFeedTextView.setTag(rssFeedArticle.getLink());
							}
						}
					});
			}
		};

		@Override
		public void run() {
			_rssHandler.post(runnable);
		}
	}


	@Override
	public void handleNotification(String name, HashMap<String, Object> info) {
		MainViewModel.instance.log(Log.DEBUG, TAG, "Received notification: " + name);
		if (name.equals("TLActiveVehicleChangedNotification")) {
			if (_activity != null)
				_activity.runOnUiThread(this::activeVehicleChanged);
		} else if (name.equals("TLRSSFeedUpdatedNotification")) {
			if (_activity != null)
				_activity.runOnUiThread(this::processRSSFeed);
		}
	}
}
