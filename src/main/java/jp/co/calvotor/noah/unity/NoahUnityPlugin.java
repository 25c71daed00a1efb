/*
 * Connects a Unity game to the Noah SDK on Android, in both directions. Calls from Unity go
 * through the public methods, which mostly forward to static Noah methods; view and connect work
 * is posted to the UI thread with runOnUiThread. Noah reports back through the listener interfaces
 * this class implements. Each callback packs its result into a JSON string and sends it to the
 * Unity object named "Noah" through UnityPlayer.UnitySendMessage. The banner and reward views
 * appear only after initialize has registered the listeners and added the three full-screen
 * container layouts. A requested position is stored when the view is asked for and applied when
 * the SDK delivers the view.
 */
package jp.co.calvotor.noah.unity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.util.List;

import jp.noahapps.sdk.Noah;
import jp.noahapps.sdk.NoahAlertInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements every listener that initialize and resume register, so this one object receives all
 * SDK results and turns each into a Unity message.
 */
public class NoahUnityPlugin implements
		Noah.OnConnectedListener,
		Noah.OnBannerClickOfferUnityListener,
		Noah.OnCommittedListener,
		Noah.OnBannerViewListener,
		Noah.OnRewardViewListener,
		Noah.OnReviewListener,
		Noah.OnGetPointListener,
		Noah.OnUsePointListener,
		Noah.OnPurchasedListener,
		Noah.OnGUIDListener,
		Noah.OnDeletedListener,
		Noah.On15minutesListener,
		Noah.OnWidgetListener,
		Noah.OnWidgetStatusListener{

	private static final String logtag = "NoahUnityPlugin";
	/**
	 * Unity finds the target GameObject by this name for every UnitySendMessage call made here, so
	 * the scene needs an object with exactly this name.
	 */
	private static final String noahObjectName = "Noah";

	/**
	 * Set by each constructor call, so it always holds the most recently constructed plugin.
	 */
	protected static NoahUnityPlugin instance;
	private Activity currentActivity;
	/**
	 * These three static containers stay null until the Runnable posted by initialize runs, so
	 * every method that touches them relies on initialize having been called first.
	 */
	private static LinearLayout bannerLayout;
	private static FrameLayout rewardLayout;
	private static FrameLayout widgetLayout;
	/**
	 * Stored by the four-argument getBannerView and read in onBannerView when the view arrives;
	 * they are applied as left and top padding, in pixels.
	 */
	private int bannerX = 0;
	private int bannerY = 0;
	/**
	 * Stored by getRewardView(x, y) and read in onRewardView to set the reward container's left
	 * and top padding.
	 */
	private int rewardX = 0;
	private int rewardY = 0;
	/**
	 * Set true by startWidgetView and cleared only when onWidget gets a result other than 900;
	 * suspend reads it to choose between onWidgetPause and onPause.
	 */
	private boolean mIsWidgetOpen = false;

	public NoahUnityPlugin(Activity activity) {
		currentActivity = activity;
		instance = this;
	}

	/**
	 * Registers this object for all fourteen SDK callbacks, then builds the view containers. The
	 * callbacks that show banner, reward or widget views need both steps done.
	 */
	public void initialize() {
	  Noah.setOnConnectedListener(this);
	  Noah.setOnCommittedListener(this);
	  Noah.setOnBannerViewListener(this);
	  Noah.setOnRewardViewListener(this);
	  Noah.setOnReviewListener(this);
	  Noah.setOnGetPointListener(this);
	  Noah.setOnUsePointListener(this);
	  Noah.setOnPurchasedListener(this);
	  Noah.setOnGUIDListener(this);
	  Noah.setOn15minutesListener(this);
	  Noah.setOnDeletedListener(this);
	  Noah.setOnBannerClickOfferUnityListener(this);
	  Noah.setOnWidgetStatusListener(this);
	  Noah.setOnWidgetListener(this);
	  
	  // Views may only be created and attached on the UI thread. The three layouts are added in
	  // this order (banner, reward, widget), and a later content view draws above an earlier one,
	  // so the widget layer sits on top.
	  currentActivity.runOnUiThread(new Runnable() {
	    public synchronized void run() {
	      bannerLayout = new LinearLayout(currentActivity);
	      rewardLayout = new FrameLayout(currentActivity);
	      widgetLayout = new FrameLayout(currentActivity);
	      currentActivity.addContentView(bannerLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	      currentActivity.addContentView(rewardLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
	      currentActivity.addContentView(widgetLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
	    }
	  });
	}

	/**
	 * Does nothing: listeners stay registered and the layouts stay attached.
	 */
	public void close() {
	}

	public void setDebugMode(boolean mode) {
		Noah.setDebugMode(mode);
	}

	public boolean getDebugMode() {
		return Noah.isDebugMode();
	}

	/**
	 * Posted to the UI thread so that a caller on any thread can show the toast.
	 */
	public void toast(final String str) {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(currentActivity, str, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Sends {"result":<code>} to Unity as OnConnect; for example, 900 becomes {"result":900}. If
	 * building the JSON fails, it retries once with result 901. If that also fails, the error is
	 * only logged and Unity gets no message.
	 */
	public void onConnect(int result) {
		JSONObject sendObj = new JSONObject();
		try {
			sendObj.put("result", result);
			UnityPlayer.UnitySendMessage(noahObjectName, "OnConnect", sendObj.toString());
		} catch (JSONException e) {
			try {
		    sendObj.put("result", 901);
				UnityPlayer.UnitySendMessage(noahObjectName, "OnConnect", sendObj.toString());
			} catch (JSONException e2) {
			  Log.d(logtag, "onConnect fail JSONException:" + e2.toString());
			}
			Log.d(logtag, "onConnect JSONException:" + e.toString());
		}
	}

	/**
	 * Adds the action id beside the result. With org.json, putting a null action_id removes the
	 * key, so the message then carries only the result.
	 */
	public void onCommit(int result, String action_id) {
		JSONObject sendObj = new JSONObject();
		try {
			sendObj.put("result", result);
			sendObj.put("action_id", action_id);
			UnityPlayer.UnitySendMessage(noahObjectName, "OnCommit", sendObj.toString());
		} catch (JSONException e) {
			try {
			  sendObj.put("result", 901);
				UnityPlayer.UnitySendMessage(noahObjectName, "OnCommit", sendObj.toString());
			} catch (JSONException e2) {
			  Log.d(logtag, "onCommit fail JSONException:" + e2.toString());
			}
			Log.d(logtag, "onCommit JSONException:" + e.toString());
		}
	}

	/**
	 * A result of 900 is the only case that places the view, at the bannerX/bannerY stored by the
	 * earlier request. Unity is notified for every result.
	 */
	public void onBannerView(int result, View view) {
		if(result == 900) {
			addBannerView(view, bannerX, bannerY);
		}
		
		JSONObject sendObj = new JSONObject();
		try {
			sendObj.put("result", result);
			UnityPlayer.UnitySendMessage(noahObjectName, "OnBannerView", sendObj.toString());
		} catch (JSONException e) {
			try {
			  sendObj.put("result", 901);
				UnityPlayer.UnitySendMessage(noahObjectName, "OnBannerView", sendObj.toString());
			} catch (JSONException e2) {
			  Log.d(logtag, "onBannerView fail JSONException:" + e2.toString());
			}
			Log.d(logtag, "onBannerView JSONException:" + e.toString());
		}
	}

	/**
	 * Same flow as onBannerView: the view is placed at rewardX/rewardY only on result 900, and
	 * OnRewardView is sent for every result.
	 */
	public void onRewardView(int result, View view) {
		if(result == 900) {
			addRewardView(view, rewardX, rewardY);
		}
		
		JSONObject sendObj = new JSONObject();
		try {
			sendObj.put("result", result);
			UnityPlayer.UnitySendMessage(noahObjectName, "OnRewardView", sendObj.toString());
		} catch (JSONException e) {
			try {
			  sendObj.put("result", 901);
				UnityPlayer.UnitySendMessage(noahObjectName, "OnRewardView", sendObj.toString());
			} catch (JSONException e2) {
			  Log.d(logtag, "onRewardView fail JSONException:" + e2.toString());
			}
			Log.d(logtag, "onRewardView JSONException:" + e.toString());
		}
	}

	public void onReview(int result) {
		JSONObject sendObj = new JSONObject();
		try {
			sendObj.put("result", result);
			UnityPlayer.UnitySendMessage(noahObjectName, "OnReview", sendObj.toString());
		} catch (JSONException e) {
			try {
			  sendObj.put("result", 901);
				UnityPlayer.UnitySendMessage(noahObjectName, "OnReview", sendObj.toString());
			} catch (JSONException e2) {
			  Log.d(logtag, "onReview fail JSONException:" + e2.toString());
      }
			Log.d(logtag, "onReview JSONException:" + e.toString());
		}
	}

	/**
	 * Flattens the list into numbered keys, and only on 900. For example, two goods "a" and "b"
	 * give {"result":900,"goods_count":2,"goods_id0":"a","goods_id1":"b"}. For any other result
	 * goods_list is never read.
	 */
	public void onPurchased(int result, List<String> goods_list) {
		JSONObject sendObj = new JSONObject();
		try {
			sendObj.put("result", result);
			if(result == 900) {
				sendObj.put("goods_count", goods_list.size());
				for(int i = 0; i < goods_list.size(); ++i) {
					sendObj.put("goods_id"+i, goods_list.get(i));
				}
			}
			UnityPlayer.UnitySendMessage(noahObjectName, "OnPurchased", sendObj.toString());
		} catch (JSONException e) {
			try {
			  sendObj.put("result", 901);
				UnityPlayer.UnitySendMessage(noahObjectName, "OnPurchased", sendObj.toString());
			} catch (JSONException e2) {
			  Log.d(logtag, "onPurchased fail JSONException:" + e2.toString());
      }
			Log.d(logtag, "onPurchased JSONException:" + e.toString());
		}
	}

	public void onGetPoint(int result, int point) {
		JSONObject sendObj = new JSONObject();
		try {
			sendObj.put("result", result);
			sendObj.put("point", point);
			UnityPlayer.UnitySendMessage(noahObjectName, "OnGetPoint", sendObj.toString());
		} catch (JSONException e) {
			try {
			  sendObj.put("result", 901);
				UnityPlayer.UnitySendMessage(noahObjectName, "OnGetPoint", sendObj.toString());
			} catch (JSONException e2) {
			  Log.d(logtag, "onGetPoint fail JSONException:" + e2.toString());
      }
			Log.d(logtag, "onGetPoint JSONException:" + e.toString());
		}
	}
	
	/**
	 * The two booleans are sent as 1 or 0 rather than JSON true or false. For example, available
	 * but not updated gives isWidgetAvailable 1 and isWidgetUpdated 0.
	 */
	public void onWidgetStatus(int result, boolean isWidgetAvailable, boolean isWidgetUpdated) {
		JSONObject sendObj = new JSONObject();
		try {
			sendObj.put("result", result);
			sendObj.put("isWidgetAvailable", isWidgetAvailable ? 1 : 0);
			sendObj.put("isWidgetUpdated", isWidgetUpdated ? 1 : 0);
			UnityPlayer.UnitySendMessage(noahObjectName, "OnWidgetStatus", sendObj.toString());
		} catch (JSONException e) {
			try {
			  sendObj.put("result", 901);
				UnityPlayer.UnitySendMessage(noahObjectName, "OnWidgetStatus", sendObj.toString());
			} catch (JSONException e2) {
			  Log.d(logtag, "OnWidgetStatus fail JSONException:" + e2.toString());
      }
			Log.d(logtag, "OnWidgetStatus JSONException:" + e.toString());
		}
	}

	/**
	 * A non-null view is attached whatever the result, on the UI thread, inside the full-screen
	 * widget container. OnWidget is then sent, and a result other than 900 also sends
	 * OnWidgetAppOrientation.
	 */
	public void onWidget(int result, final View view) {
		if(view != null) {
			currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					widgetLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
					// Alpha 0 makes the container background fully transparent.
					widgetLayout.setBackgroundColor(Color.argb(0, 255, 255, 255));
					widgetLayout.addView(view);
				}
			});
		}
		
		JSONObject sendObj = new JSONObject();
		try {
			sendObj.put("result", result);
			UnityPlayer.UnitySendMessage(noahObjectName, "OnWidget", sendObj.toString());
		} catch (JSONException e) {
			try {
			  sendObj.put("result", 901);
				UnityPlayer.UnitySendMessage(noahObjectName, "OnWidget", sendObj.toString());
			} catch (JSONException e2) {
			  Log.d(logtag, "onWidget fail JSONException:" + e2.toString());
      }
			Log.d(logtag, "onWidget JSONException:" + e.toString());
		}
		
		// Any result other than 900 marks the widget closed, so a later suspend calls Noah.onPause
		// instead of onWidgetPause.
		if(result != 900) {
		  mIsWidgetOpen = false;
		
		  try {
			// The same sendObj is reused, and the first catch may have set it to 901. Putting the
			// original result again overwrites that before the second message is sent.
			sendObj.put("result", result);
			UnityPlayer.UnitySendMessage(noahObjectName, "OnWidgetAppOrientation", sendObj.toString());
		  } catch (JSONException e) {
			try {
			  sendObj.put("result", 901);
				UnityPlayer.UnitySendMessage(noahObjectName, "OnWidgetAppOrientation", sendObj.toString());
			} catch (JSONException e2) {
			  Log.d(logtag, "onWidgetAppOrientation fail JSONException:" + e2.toString());
      }
			Log.d(logtag, "onWidgetAppOrientation JSONException:" + e.toString());
		  }
		}
	}

	/**
	 * Reports the result and point count of a usePoint request to Unity as OnUsedPoint.
	 */
	public void onUsedPoint(int result, int point) {
		JSONObject sendObj = new JSONObject();
		try {
			sendObj.put("result", result);
			sendObj.put("point", point);
			UnityPlayer.UnitySendMessage(noahObjectName, "OnUsedPoint", sendObj.toString());
		} catch (JSONException e) {
			try {
			  sendObj.put("result", 901);
				UnityPlayer.UnitySendMessage(noahObjectName, "OnUsedPoint", sendObj.toString());
			} catch (JSONException e2) {
			  Log.d(logtag, "onUsedPoint fail JSONException:" + e2.toString());
      }
			Log.d(logtag, "onUsedPoint JSONException:" + e.toString());
		}
	}

	/**
	 * Reports the outcome of setGUID to Unity as OnGUID, using the same 901 fallback as the other
	 * callbacks.
	 */
	public void onGUID(int result) {
		JSONObject sendObj = new JSONObject();
		try {
			sendObj.put("result", result);
			UnityPlayer.UnitySendMessage(noahObjectName, "OnGUID", sendObj.toString());
		} catch (JSONException e) {
			try {
			  sendObj.put("result", 901);
				UnityPlayer.UnitySendMessage(noahObjectName, "OnGUID", sendObj.toString());
			} catch (JSONException e2) {
			  Log.d(logtag, "onGUID fail JSONException:" + e2.toString());
      }
			Log.d(logtag, "onGUID JSONException:" + e.toString());
		}
	}

	/**
	 * Reports the outcome of delete to Unity as OnDelete.
	 */
	public void onDelete(int result) {
		JSONObject sendObj = new JSONObject();
		try {
			sendObj.put("result", result);
			UnityPlayer.UnitySendMessage(noahObjectName, "OnDelete", sendObj.toString());
		} catch (JSONException e) {
			try {
			  sendObj.put("result", 901);
				UnityPlayer.UnitySendMessage(noahObjectName, "OnDelete", sendObj.toString());
			} catch (JSONException e2) {
			  Log.d(logtag, "onDelete fail JSONException:" + e2.toString());
      }
			Log.d(logtag, "onDelete JSONException:" + e.toString());
		}
	}

	/**
	 * Forwards the banner-click result to Unity as OnBannerClickOfferUnity.
	 */
	public void onBannerClickOfferUnity(int result) {
		JSONObject sendObj = new JSONObject();
		try {
			sendObj.put("result", result);
			UnityPlayer.UnitySendMessage(noahObjectName, "OnBannerClickOfferUnity", sendObj.toString());
		} catch (JSONException e) {
			try {
			  sendObj.put("result", 901);
				UnityPlayer.UnitySendMessage(noahObjectName, "OnBannerClickOfferUnity", sendObj.toString());
			} catch (JSONException e2) {
			  Log.d(logtag, "OnBannerClickOfferUnity fail JSONException:" + e2.toString());
      }
			Log.d(logtag, "OnBannerClickOfferUnity JSONException:" + e.toString());
		}
	}

	/**
	 * Registered like the other listeners but empty, so this event never reaches Unity.
	 */
	public void on15minutes() {
	}

	/**
	 * Posted to the UI thread. The outcome arrives later through onConnect, not as a return value.
	 */
	public void connect(final String consumer_key, final String secret_key) {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
			  Noah.connect(currentActivity, consumer_key, secret_key, 1);
			}
		});
	}

	/**
	 * Same as the two-key connect, plus an action id passed through to Noah.connect.
	 */
	public void connect(final String consumer_key, final String secret_key, final String action_id) {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
			  Noah.connect(currentActivity, consumer_key, secret_key, 1, action_id);
			}
		});
	}

	/**
	 * Called on the caller's thread, unlike connect. The result arrives through onCommit.
	 */
	public void commit(String action_id) {
		Noah.commit(action_id);
	}

	/**
	 * Stores the position before the request is sent, so onBannerView can place the view once it
	 * arrives. The posted Runnable calls the one-argument overload, which posts again;
	 * runOnUiThread on the UI thread runs its action at once.
	 */
	public void getBannerView(final int banner_type, final int x, final int y) {
		bannerX = x;
		bannerY = y;
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
			  NoahUnityPlugin.this.getBannerView(banner_type);
			}
		});
	}

  /**
   * Tagged variant: stores the position the same way and delegates to getBannerView(banner_type,
   * tag).
   */
  public void getBannerView(final int banner_type, final int x, final int y, final String tag) {
    bannerX = x;
    bannerY = y;
    currentActivity.runOnUiThread(new Runnable() {
      public void run() {
        NoahUnityPlugin.this.getBannerView(banner_type, tag);
      }
    });
  }

	/**
	 * Does not change bannerX/bannerY, so a banner requested this way uses whatever position was
	 * stored last (0,0 at first).
	 */
	public void getBannerView(final int banner_type) {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				Noah.getBannerView(banner_type);
			}
		});
	}

  public void getBannerView(final int banner_type, final String tag) {
    currentActivity.runOnUiThread(new Runnable() {
      public void run() {
        Noah.getBannerView(banner_type, tag);
      }
    });
  }

	public void setBannerEffect(int banner_effect) {
		Noah.setBannerEffect(banner_effect);
	}

	public boolean getBannerFlag() {
		return Noah.getBannerFlag();
	}

	/**
	 * Removes the attached banner views from the container before telling the SDK to close, so a
	 * later addBannerView attaches the next view again rather than only moving it.
	 */
	public void closeBanner() {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				bannerLayout.removeAllViews();
				Noah.closeBanner();
			}
		});
	}

	/**
	 * Logs the view and then works on the UI thread. A null view is ignored.
	 */
	public void addBannerView(final View view, final int x, final int y) {
		Log.d("Noah","addBannerView = "+view);
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {

				if(view != null) {
					// Already attached: only move it
					for(int i=0; i<bannerLayout.getChildCount(); i++) {
						View v = bannerLayout.getChildAt(i);
						if(v == view) {
							bannerLayout.setPadding(x, y, 0, 0);
							return;
						}
					}
					// Replaces the full-screen parameters set in initialize with WRAP_CONTENT, so
					// the container shrinks to its content. Earlier banner views are not removed
					// here, so views pile up until closeBanner clears them.
					bannerLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
					bannerLayout.setPadding(x, y, 0, 0);
					bannerLayout.addView(view);
				}
			}
		});
	}

	public boolean getRewardFlag() {
		return Noah.getRewardFlag();
	}

	public int getRewardNum() {
		return Noah.getRewardNum();
	}

	public void setRewardEffect(int reward_effect) {
		Noah.setRewardEffect(reward_effect);
	}

	/**
	 * Stores the position read by onRewardView, then posts the request to the UI thread.
	 */
	public void getRewardView(int x, int y) {
		rewardX = x;
		rewardY = y;
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
			  NoahUnityPlugin.this.getRewardView();
			}
		});
	}

	public void getRewardView() {
		Noah.getRewardView();
	}

	/**
	 * Unlike addBannerView, this clears the container first, so only the newest reward view stays
	 * shown.
	 */
	public void addRewardView(final View view, final int x, final int y) {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				if(view != null) {
					rewardLayout.removeAllViews();
					rewardLayout.setPadding(x, y, 0, 0);
					rewardLayout.addView(view);
				}
			}
		});
	}

	public boolean getReviewFlag() {
		return Noah.getReviewFlag();
	}

	public void review() {
		Noah.showReviewDialog();
	}

  public void review(String tag) {
    Noah.showReviewDialog(tag);
  }

	public void getPoint() {
		Noah.getPoint();
	}

	public void usePoint(int use_point) {
		Noah.usePoint(use_point);
	}

	public void getPurchased() {
		Noah.getPurchased();
	}

	public void setGUID(String guid) {
		Noah.setGUID(guid);
	}

	public void delete() {
		Noah.delete();
	}

	public boolean getOfferFlag() {
		return Noah.getOfferFlag();
	}

	public boolean hasNewOffer() {
		return Noah.hasNewOffer();
	}

  /**
   * Passes a null tag to the three-argument overload.
   */
  public void offer(String vendor_orientation,int app_orientation) {
    offer(vendor_orientation,app_orientation,null);
  }

  /**
   * A null intent means nothing is started. If the activity cannot start, for example because it
   * is missing from the manifest, the exception is logged and the call returns normally.
   */
  public void offer(String vendor_orientation,int app_orientation,String tag) {
    Intent offerIntent = Noah.getOfferIntent(vendor_orientation,app_orientation,tag);
    if(offerIntent != null){
      try {
        currentActivity.startActivity(offerIntent);
      } catch (Exception e) {
        Log.e(logtag, "Could not start activity. Please check your AndroidManifest.xml with NoahOfferActivity");
      }      
    }
  }
	
  /**
   * Same start-and-log handling as offer, for the intent that the banner supplies.
   */
  public void offerFromBanner(){
    Intent offerIntent = Noah.getOfferIntentFromBanner();
    if(offerIntent != null){
      try {
        currentActivity.startActivity(offerIntent);
      } catch (Exception e) {
        Log.e(logtag, "Could not start activity. Please check your AndroidManifest.xml with NoahOfferActivity");
      }      
    }    
  }
  
  /**
   * Encodes the bitmap as PNG, so the quality value 100 has no effect. When there is no bitmap it
   * returns an empty array, and callers test for length 0.
   */
  public byte[] getOfferBitmap(int appOrientation){
    Bitmap bmp  = Noah.getOfferBitmap(appOrientation);
    byte bmpArray[] = new byte[]{};
    if(bmp!=null){
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
      bmpArray = bos.toByteArray();
    }
    return bmpArray;
  }
  
  public boolean getShopFlag(){
    return Noah.getShopFlag();
  }
  
  public void shop(String vendor_orientation,int app_orientation){
    Noah.startShopActivity(vendor_orientation,app_orientation);
  }
  
  public void shop(String vendor_orientation,int app_orientation,String tag){
    Noah.startShopActivity(vendor_orientation,app_orientation,tag);
  }

	/**
	 * Never returns null: a missing id comes back as the four-character string "null".
	 * Noah.getNoahID is called twice.
	 */
	public String getNoahID() {
	  return Noah.getNoahID() != null ? Noah.getNoahID() : "null";
	}

	/**
	 * A fixed string, independent of the SDK actually loaded.
	 */
	public String getVersion() {
		return "2.6.0";
	}
	
	public boolean isConnect() {
	  return Noah.isConnect();
	}
	
	public int getOfferDisplayType() {
	  return Noah.getOfferDisplayType();
	}
	
	public String getLastErrorMessage(){
    return Noah.getLastErrorMessage();
  }
  
  public byte[] getNewBadge(int appOrientation){
    Bitmap bmp = Noah.getNewBadge(appOrientation);
    byte bmpArray[] = new byte[]{};
    if(bmp!=null){
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
      bmpArray = bos.toByteArray();
    }
    return bmpArray;
  }
  
  /**
   * Defaults: sensor false and tag null.
   */
  public void bannerWall(int app_orientation){
    bannerWall(app_orientation, false , null);
  }
  
  public void bannerWall(int app_orientation, boolean sensor){
    bannerWall(app_orientation, sensor , null);
  }
  
  /**
   * Same null check and start-and-log handling as offer.
   */
  public void bannerWall(int app_orientation, boolean sensor, String tag){
    Intent intent = Noah.getBannerWallIntent(app_orientation, sensor, tag);
    if(intent != null){
      try {
        currentActivity.startActivity(intent);
      } catch (Exception e) {
        Log.e(logtag, "Could not start activity. Please check your AndroidManifest.xml with NoahBannerWallActivity");
      }      
    }
  }
  
  public boolean getBannerWallFlag(){
    return Noah.getBannerWallFlag();
  }
  
	/**
	 * Both steps are posted to the UI thread in order, so the banner is removed before the SDK
	 * pause call runs. The pause call chosen depends on mIsWidgetOpen.
	 */
	public void suspend() {
		closeBanner();
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
			  if (mIsWidgetOpen) {
			    Noah.onWidgetPause();
			  } else {
			    Noah.onPause();
			  }
			}
		});
	}

	/**
	 * Registers the same fourteen listeners as initialize. It does not recreate the layouts or
	 * tell the SDK to resume.
	 */
	public void resume() {
	  Noah.setOnConnectedListener(this);
	  Noah.setOnCommittedListener(this);
	  Noah.setOnBannerViewListener(this);
	  Noah.setOnRewardViewListener(this);
	  Noah.setOnReviewListener(this);
	  Noah.setOnGetPointListener(this);
	  Noah.setOnUsePointListener(this);
	  Noah.setOnPurchasedListener(this);
	  Noah.setOnGUIDListener(this);
	  Noah.setOn15minutesListener(this);
	  Noah.setOnDeletedListener(this);
	  Noah.setOnBannerClickOfferUnityListener(this);
	  Noah.setOnWidgetStatusListener(this);
	  Noah.setOnWidgetListener(this);
	}

  public String getCheckToken(){
    return Noah.getValidityCheckToken();
  }
  
  /**
   * Builds a JSON array of {"title","msg","btn"} objects; for example, two alerts give a
   * two-element array. A null or empty result gives "[]". ret is rewritten after each element, so
   * it ends as the full array. An exception resets it to "[]" and stops the loop, so a partial
   * array is never returned.
   */
  public String getAlertMessage(){
    String ret = "[]";
    NoahAlertInfo[] info = Noah.getAlertMessage();
    if(info == null) {
      ret = "[]";
    } else {
      JSONArray array = new JSONArray();
      for(int i=0; i<info.length; i++) {
        JSONObject obj = new JSONObject();
        try {
          obj.put("title",info[i].getTitle());
          obj.put("msg",info[i].getMessage());
          obj.put("btn",info[i].getButton());
        } catch(Exception e) {
          Log.e(logtag, e.getMessage(), e);
          ret = "[]";
          break;
        }
        array.put(obj);
        
        ret = array.toString();
      }
    }
    return ret;
  }
  
  public void setSSLConnectFlag(boolean ssl_flag){
    Noah.setSSLConnectFlag(ssl_flag);
  }
  
  public boolean getSSLConnectFlag(){
    return Noah.getSSLConnectFlag();
  }
  
  public void setOfferWebViewOrientation(int orientation){
    Noah.setOfferWebViewOrientation(orientation);
  }
  
  public int getOfferWebViewOrientation(){
    return Noah.getOfferWebViewOrientation();
  }
  
  public void offerGlobalOrientation(String vendor_orientation){
    offerGlobalOrientation(vendor_orientation,null);
  }
  
  /**
   * Uses the two-argument getOfferIntent, which takes no app orientation; otherwise it behaves
   * like offer.
   */
  public void offerGlobalOrientation(String vendor_orientation,String tag){
    Intent offerIntent = Noah.getOfferIntent(vendor_orientation,tag);
    if(offerIntent != null){
      try {
        currentActivity.startActivity(offerIntent);
      } catch (Exception e) {
        Log.e(logtag, "Could not start activity. Please check your AndroidManifest.xml with NoahOfferActivity");
      }      
    }    
  }
  
  /**
   * Posted to the UI thread; the result comes back through onWidgetStatus.
   */
  public void getWidgetStatus() {
    currentActivity.runOnUiThread(new Runnable() {
      public void run() {
        Noah.getWidgetStatus();
      }
    });
  }
  
  /**
   * The flag is set at once on the calling thread, before the SDK call runs. It is cleared only
   * when onWidget reports a result other than 900.
   */
  public void startWidgetView(final String guid, final int orientation) {
    mIsWidgetOpen = true;
    currentActivity.runOnUiThread(new Runnable() {
      public void run() {
        Noah.startWidgetView(guid, orientation);
      }
    });
  }
  
  
}
