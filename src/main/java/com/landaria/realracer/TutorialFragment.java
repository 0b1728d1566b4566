/*
 * Shows a paged tutorial whose slides are described by raw JSON resources. The first onCreateView
 * call reads every slide into static bundles, one per tutorial type. Each view creation then picks
 * the bundle for tutorialType, sets the action bar title from it and gives it to a ViewPager
 * adapter. The adapter builds each page from one slide's JSON, either as a titled page with a
 * message, an image and up to two buttons, or as an image page where a tap counts as button 0.
 * Presses are passed to tutorialCallbacks as a slide index and a button index. The bundles are
 * static, so every instance shares them, and device and wifi checks are made only when they are
 * first built.
 */
package com.landaria.realracer;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TutorialFragment extends Fragment {
	private static final String TAG = "TutorialFragment";
	
	public enum TutorialType {
		TutorialOnBoarding,
		TutorialHowToPlay,
		TutorialWifi,
		TutorialConnect,
		TutorialReconnect
	}
	/**
	 * Read only in onCreateView, so it must be set before the view is created; changing it later
	 * does not alter the pages already shown.
	 */
	public TutorialType tutorialType = TutorialType.TutorialOnBoarding;
	
	public interface TutorialCallbacks {
		public void tutorialButtonPressed(int slide, int button);
	}
	/**
	 * The click listeners read this field at the moment of the press, so it may be set or replaced
	 * after the pages exist; while it is null, presses are ignored.
	 */
	public TutorialCallbacks tutorialCallbacks = null;

	/**
	 * Holds the action bar title and the ordered slides; a slide index is what callbacks receive,
	 * and an entry can be null when its resource could not be parsed.
	 */
	private static class TutorialBundle {
		String tutorialTitle;
		ArrayList<JSONObject> slides;

		TutorialBundle(String title) {
			tutorialTitle = title;
			slides = new ArrayList<JSONObject>();
		}
	}
	
	/**
	 * Filled by initTutorials and shared by all instances of the fragment.
	 */
	static TutorialBundle BUNDLE_ONBOARDING;
	static TutorialBundle BUNDLE_HOWTOPLAY;
	static TutorialBundle BUNDLE_WIFI;
	static TutorialBundle BUNDLE_CONNECT;
	static TutorialBundle BUNDLE_RECONNECT;

	public class TutorialPageAdapter extends PagerAdapter {
		private Context mContext;

		public TutorialPageAdapter(Context context) {
			mContext = context;
		}

		@Override
		public Object instantiateItem(ViewGroup collection, final int position) {
			// A position equal to the slide count builds no page and adds nothing to the
			// container.
			if (position == mTutorialBundle.slides.size()) {
				return null;
			}
			ConstraintLayout layout = null;
			try {
				JSONObject jsonObj = mTutorialBundle.slides.get(position);
				LayoutInflater inflater = LayoutInflater.from(mContext);
				// A nonzero "style" selects the image-only layout; a missing key throws, and the
				// catch below absorbs it.
				boolean tap_for_full_image = (jsonObj.getInt("style") != 0);
				if (!tap_for_full_image) {
					layout = (ConstraintLayout) inflater.inflate(R.layout.tutorial_pager_content, collection, false);
				} else {
					layout = (ConstraintLayout) inflater.inflate(R.layout.tutorial_pager_content2, collection, false);
				}
				if (!tap_for_full_image) {
					TextView titleView = layout.findViewById(R.id.tutorial_content_title);
					TextView messageView = layout.findViewById(R.id.tutorial_content_message);
					ImageView imageView = layout.findViewById(R.id.tutorial_image);
					Button button0 = layout.findViewById(R.id.tutorial_button1);
					Button button1 = layout.findViewById(R.id.tutorial_button2);
					View buttonsLayout = layout.findViewById(R.id.tutorial_layout_buttons);

					Typeface typeface = ResourcesCompat.getFont(getActivity(), R.font.roboto_boldcondenseditalic);
					button0.setTypeface(typeface);
					button1.setTypeface(typeface);
					
					// position is captured per page, so each button reports the index of the slide
					// it was built for.
					button0.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (tutorialCallbacks != null)
								tutorialCallbacks.tutorialButtonPressed(position, 0);
						}
					});
					button1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (tutorialCallbacks != null)
								tutorialCallbacks.tutorialButtonPressed(position, 1);
						}
					});

					JSONArray jsonButtons = null;
					if (jsonObj.has("buttons"))
						jsonButtons = jsonObj.getJSONArray("buttons");
					// "title" must be present; an empty title hides the view instead of showing
					// blank space.
					if (jsonObj.getString("title").length() > 0)
						titleView.setText(jsonObj.getString("title"));
					else
						titleView.setVisibility(View.GONE);
					messageView.setText(Tools.parseBoldTaggedText(jsonObj.getString("content")));
					if (jsonButtons != null) {
						// Button 0 shows only when the array has at least one entry with a
						// non-empty label, and button 1 only when it has exactly two. For example,
						// [{"label":""},{"label":"Next"}] hides button 0 and shows "Next", an
						// array of three entries hides button 1, and an empty array hides both
						// while keeping the row.
						if (!(jsonButtons.length() >= 1 && jsonButtons.getJSONObject(0).getString("label").length() > 0))
							button0.setVisibility(View.GONE);
						else
							button0.setText(jsonButtons.getJSONObject(0).getString("label"));
						if (jsonButtons.length() == 2)
							button1.setText(jsonButtons.getJSONObject(1).getString("label"));
						else
							button1.setVisibility(View.GONE);
					} else {
						// Without a "buttons" key the whole button row is removed.
						buttonsLayout.setVisibility(View.GONE);
					}
					String filename = jsonObj.getString("image");
					// The extension is stripped and the rest is looked up as a drawable name, so
					// "car.png" becomes "car". A name with no dot makes substring throw, and the
					// catch leaves the image unset after the text and buttons are already filled.
					filename = filename.substring(0, filename.lastIndexOf('.'));
					if (filename != null && filename.length() > 0) {
						// getIdentifier returns 0 for an unknown name, and getDrawable then
						// throws, which is again absorbed by the catch.
						int resID = getResources().getIdentifier(filename, "drawable", getActivity().getPackageName());
						imageView.setImageDrawable(getResources().getDrawable(resID));
					}
				} else {
					TextView messageView = layout.findViewById(R.id.tutorial_content_message);
					messageView.setText(Tools.parseBoldTaggedText(jsonObj.getString("content")));
					ImageView imageView = layout.findViewById(R.id.tutorial_image);
					// A tap on the image, reported on release, is button 0 for this slide; every
					// touch event is consumed.
					imageView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View view, MotionEvent motionEvent) {
							if (tutorialCallbacks != null && motionEvent.getAction() == MotionEvent.ACTION_UP)
								tutorialCallbacks.tutorialButtonPressed(position, 0);
							return true;
						}
					});
				}
			} catch (Exception e) {
			}
			// The layout is added even when an exception stopped it being filled partway.
			collection.addView(layout);
			return layout;
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			collection.removeView((View) view);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Empty titles keep the dot tabs free of text.
			return "";
		}

		@Override
		public int getCount() {
			return mTutorialBundle.slides.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so identity comparison is
			// enough.
			return view == object;
		}
	}

	/**
	 * Set in onCreateView before the adapter is attached; getCount and instantiateItem both read
	 * it.
	 */
	private TutorialBundle mTutorialBundle = null;

	static boolean mTutorialsInited;
	/**
	 * Returns null when the resource cannot be read or is not a JSON object; that null is still
	 * added to a bundle and counts as a page.
	 */
	static JSONObject readTutorialSlide(Context context, int rawJsonFile) {
		JSONObject jsonObj = null;
		try
		{
			String rawjson = Tools.readRawResourceAsString(context, rawJsonFile);
			jsonObj = new JSONObject(rawjson);
		} catch (Exception e) {
		}
		return jsonObj;
	}
	/**
	 * The order of adds is the slide index reported to callbacks. The three headset slides are
	 * added only on devices that are neither tablets nor VR headsets, which shifts every later
	 * index by three: onboarding has 12 slides without them and 15 with them, and how-to-play has
	 * 10 or 13.
	 */
	static void initTutorials(Context context) {
		if (mTutorialsInited) return;
		

		BUNDLE_ONBOARDING = new TutorialBundle(context.getString(R.string.title_tutorial_onboarding));
		BUNDLE_ONBOARDING.slides.add(readTutorialSlide(context, R.raw.tutorial_slide_onboard_welcome));
		BUNDLE_ONBOARDING.slides.add(readTutorialSlide(context, R.raw.tutorial_slide_basic_controls));
	    BUNDLE_ONBOARDING.slides.add(readTutorialSlide(context, R.raw.tutorial_slide_controller_calibration));
	    BUNDLE_ONBOARDING.slides.add(readTutorialSlide(context, R.raw.tutorial_slide_launching_menu));
	    BUNDLE_ONBOARDING.slides.add(readTutorialSlide(context, R.raw.tutorial_slide_recording));
		BUNDLE_ONBOARDING.slides.add(readTutorialSlide(context, R.raw.tutorial_slide_media_folder));
	    if (!Tools.isTablet(context) && !Tools.isVRHeadset()) {
			BUNDLE_ONBOARDING.slides.add(readTutorialSlide(context, R.raw.tutorial_slide_headset1));
			BUNDLE_ONBOARDING.slides.add(readTutorialSlide(context, R.raw.tutorial_slide_headset2));
			BUNDLE_ONBOARDING.slides.add(readTutorialSlide(context, R.raw.tutorial_slide_headset3_withbutton));
	    }
	        BUNDLE_ONBOARDING.slides.add(readTutorialSlide(context, R.raw.tutorial_slide_gyro_steering));
		BUNDLE_ONBOARDING.slides.add(readTutorialSlide(context, R.raw.tutorial_slide_customising));
		BUNDLE_ONBOARDING.slides.add(readTutorialSlide(context, R.raw.tutorial_slide_video_filters));
		BUNDLE_ONBOARDING.slides.add(readTutorialSlide(context, R.raw.tutorial_slide_android_wifi_perf));
	    if (NetworkManager.canAutoconnectWifi())
            BUNDLE_ONBOARDING.slides.add(readTutorialSlide(context, R.raw.tutorial_slide_onboard_connect_auto));
        else
            BUNDLE_ONBOARDING.slides.add(readTutorialSlide(context, R.raw.tutorial_slide_onboard_connect));
	    BUNDLE_ONBOARDING.slides.add(readTutorialSlide(context, R.raw.tutorial_slide_onboard_ready));

        BUNDLE_HOWTOPLAY = new TutorialBundle(context.getString(R.string.title_tutorial_howtoplay));
        BUNDLE_HOWTOPLAY.slides.add(readTutorialSlide(context, R.raw.tutorial_slide_basic_controls));
        BUNDLE_HOWTOPLAY.slides.add(readTutorialSlide(context, R.raw.tutorial_slide_controller_calibration));
        BUNDLE_HOWTOPLAY.slides.add(readTutorialSlide(context, R.raw.tutorial_slide_launching_menu));
        BUNDLE_HOWTOPLAY.slides.add(readTutorialSlide(context, R.raw.tutorial_slide_recording));
        BUNDLE_HOWTOPLAY.slides.add(readTutorialSlide(context, R.raw.tutorial_slide_media_folder));
        if (!Tools.isTablet(context) && !Tools.isVRHeadset()) {
			BUNDLE_HOWTOPLAY.slides.add(readTutorialSlide(context, R.raw.tutorial_slide_headset1));
			BUNDLE_HOWTOPLAY.slides.add(readTutorialSlide(context, R.raw.tutorial_slide_headset2));
			BUNDLE_HOWTOPLAY.slides.add(readTutorialSlide(context, R.raw.tutorial_slide_headset3));
        }
            BUNDLE_HOWTOPLAY.slides.add(readTutorialSlide(context, R.raw.tutorial_slide_gyro_steering));
        BUNDLE_HOWTOPLAY.slides.add(readTutorialSlide(context, R.raw.tutorial_slide_customising));
        BUNDLE_HOWTOPLAY.slides.add(readTutorialSlide(context, R.raw.tutorial_slide_video_filters));
        BUNDLE_HOWTOPLAY.slides.add(readTutorialSlide(context, R.raw.tutorial_slide_android_wifi_perf));
        if (NetworkManager.canAutoconnectWifi())
            BUNDLE_HOWTOPLAY.slides.add(readTutorialSlide(context, R.raw.tutorial_slide_onboard_connect_auto));
        else
            BUNDLE_HOWTOPLAY.slides.add(readTutorialSlide(context, R.raw.tutorial_slide_onboard_connect));

        BUNDLE_WIFI = new TutorialBundle(context.getString(R.string.title_tutorial_wifi));
        if (NetworkManager.canAutoconnectWifi())
            BUNDLE_WIFI.slides.add(readTutorialSlide(context, R.raw.tutorial_slide_connect_wifi_auto));
        else
            BUNDLE_WIFI.slides.add(readTutorialSlide(context, R.raw.tutorial_slide_connect_wifi));

		// The connect and reconnect bundles reuse the wifi title string.
		BUNDLE_CONNECT = new TutorialBundle(context.getString(R.string.title_tutorial_wifi));
        if (NetworkManager.canAutoconnectWifi())
            BUNDLE_CONNECT.slides.add(readTutorialSlide(context, R.raw.tutorial_slide_connect_auto));
        else
            BUNDLE_CONNECT.slides.add(readTutorialSlide(context, R.raw.tutorial_slide_connect));

        BUNDLE_RECONNECT = new TutorialBundle(context.getString(R.string.title_tutorial_wifi));
        BUNDLE_RECONNECT.slides.add(readTutorialSlide(context, R.raw.tutorial_slide_connect_reconnect));

		// Set only after all bundles are built, so an exception partway leaves it false and the
		// next call rebuilds everything.
		mTutorialsInited = true;
	}	

	private ViewPager mViewPager;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// tutorialType and tutorialCallbacks must be set before the view is created, since the
		// bundle is picked here.
		initTutorials(getContext());

		// The default branch leaves mTutorialBundle unchanged, which on a first creation means it
		// stays null.
		switch (tutorialType) {
		case TutorialOnBoarding:
			mTutorialBundle = BUNDLE_ONBOARDING;
			break;
		case TutorialHowToPlay:
			mTutorialBundle = BUNDLE_HOWTOPLAY;
			break;
		case TutorialWifi:
			mTutorialBundle = BUNDLE_WIFI;
			break;
		case TutorialConnect:
            mTutorialBundle = BUNDLE_CONNECT;
            break;
		case TutorialReconnect:
		    mTutorialBundle = BUNDLE_RECONNECT;
		    break;
		default:
			break;
		}
		((RRBaseActivity)getActivity()).setActionBarTitle(mTutorialBundle.tutorialTitle);

	    View view = inflater.inflate(R.layout.fragment_tutorial, container, false);
	    
	    mViewPager = view.findViewById(R.id.tutorial_pager);

		// The adapter takes its slides from mTutorialBundle, so it is created only after the
		// bundle has been chosen.
		final TutorialPageAdapter tutorialPageAdapter = new TutorialPageAdapter(getActivity());
	    mViewPager.setAdapter(tutorialPageAdapter);
		
	    TabLayout tabLayout = view.findViewById(R.id.firstrun_tab_dots);
	    // Page dots appear only when there is more than one slide; a single-slide tutorial such as
	    // wifi or reconnect hides the tab strip.
	    if (mTutorialBundle.slides.size() > 1)
		    tabLayout.setupWithViewPager(mViewPager, true);
		else
		    tabLayout.setVisibility(View.GONE);


		return view;
	}	    	
}
