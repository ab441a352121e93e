/*
 * Posts a caption with an image to VK, Twitter, Instagram or any share target. For VK, shareVk
 * stores the content in fields and postVKWall either starts authorization or shows the share
 * dialog. When a new token arrives, the listener reruns postVKWall 200 ms later with those stored
 * fields. The other targets write the bitmap as a JPEG into a Pictures subfolder and send an
 * ACTION_SEND intent, pinned to the matching app when one is installed, or else routed to a
 * chooser or the Twitter web intent. The context must be an Activity, and an ActionBarActivity for
 * the VK dialog, and the host forwards its lifecycle and activity results here.
 */
package com.ixritec.votemonster;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.dialogs.VKShareDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class Sharer {
	/**
	 * Permission scope requested both at first login and again when the token expires.
	 */
	private static final String[] sMyScope = new String[]{ "wall", "photos", "nohttps"};
	Context context = null;
	String title;
	String text;
	String url;
	Bitmap bitmap = null;
	/**
	 * Subfolder name under the public Pictures directory where shared JPEGs are written.
	 */
	String folder = "";
	/**
	 * Drawable id decoded by postVKWall only when bitmap is null.
	 */
	int resource;
	
	public Sharer(Context c, String vk_app_id, String folder) {
		this.folder = folder;
		context = c;
		// The Activity cast requires c to be an Activity.
		VKUIHelper.onCreate((Activity) c);
		// sdkListener and vkHandler are field initializers, so Java has already set them before
		// this constructor body runs.
		VKSdk.initialize(sdkListener, vk_app_id);
	}
	
	/**
	 * The content is kept in fields because postVKWall may first start a login and then run again
	 * later from vkRunnable. Text example: text "Vote", hash "#tag", url "u" gives "Vote #tag u". A
	 * null bitmap does nothing.
	 */
	public void shareVk(String title, String text, String hash, String url, Bitmap b) {
		if (b != null) {
			this.bitmap = b;
			this.text = text + " " + hash + " " + url;
			this.title = title;
			this.url = url;
			postVKWall();
		}
	}
	
	/**
	 * Clearing bitmap makes postVKWall decode the drawable resource instead.
	 */
	public void shareVk(String title, String text, String hash, String url, int resource) {
		bitmap = null;
		this.resource = resource;		
		this.text = text + " " + hash + " " + url;
		this.title = title;
		this.url = url;
		postVKWall();	
	}
	
	/**
	 * Writes the bitmap as an 80-quality JPEG named "s_" plus the current milliseconds, then
	 * shares it with a space-joined caption of title, text, hash and url; if the write fails, a
	 * stack trace is printed and no intent is sent.
	 */
	public void shareInstagram(String title, String text, String hash, String url, Bitmap b) {
		if (b != null) {
			File pictureDirectory = new File(Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
					+ "/" + folder + "/");
			pictureDirectory.mkdirs();
			String fileName = "s_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
			File imageFile = new File(pictureDirectory, fileName);
			try {
				OutputStream fout = new FileOutputStream(imageFile);
				b.compress(Bitmap.CompressFormat.JPEG, 80, fout);
				fout.flush();
				fout.close();
				createInstagramIntent(Uri.fromFile(imageFile), title + " " + text + " " + hash + " " + url);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same save-then-send path as shareInstagram, but targets Twitter.
	 */
	public void shareTwitter(String title, String text, String hash, String url, Bitmap b) {
		if (b != null) {
			File pictureDirectory = new File(Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
					+ "/" + folder + "/");
			pictureDirectory.mkdirs();
			String fileName = "s_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
			File imageFile = new File(pictureDirectory, fileName);
			try {
				OutputStream fout = new FileOutputStream(imageFile);
				b.compress(Bitmap.CompressFormat.JPEG, 80, fout);
				fout.flush();
				fout.close();
				createTwitterIntent(Uri.fromFile(imageFile), title + " " + text + " " + hash + " " + url);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Text-only variant: no file is written, and the joined caption goes straight to Twitter.
	 */
	public void shareTwitter(String title, String text, String hash, String url) {
			createTwitterIntentText(title + " " + text + " " + hash + " " + url);
	}
	
	/**
	 * Same save path, but the intent goes to the general share handler with no app pinned.
	 */
	public void shareImage(String title, String text, String hash, String url, Bitmap b) {
		if (b != null) {
			File pictureDirectory = new File(Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
					+ "/" + folder + "/");
			pictureDirectory.mkdirs();
			String fileName = "s_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
			File imageFile = new File(pictureDirectory, fileName);
			try {
				OutputStream fout = new FileOutputStream(imageFile);
				b.compress(Bitmap.CompressFormat.JPEG, 80, fout);
				fout.flush();
				fout.close();
				createShareIntent(Uri.fromFile(imageFile), title + " " + text + " " + hash + " " + url);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
    private final VKSdkListener sdkListener = new VKSdkListener() {
        @Override
        public void onCaptchaError(VKError vkError) {
        }

        @Override
        public void onTokenExpired(VKAccessToken vkAccessToken) {
            // An expired token triggers a fresh authorization with the same scope.
            VKSdk.authorize(sMyScope);
        }

        @Override
        public void onAccessDenied(VKError vkError) {
        }

        @Override
        public void onReceiveNewToken(VKAccessToken vkAccessToken) {
			// Fires after the login started by postVKWall; the delayed rerun posts with the
			// content already stored in the fields.
			vkHandler.postDelayed(vkRunnable, 200);
        }

        @Override
        public void onAcceptUserToken(VKAccessToken vkAccessToken) {

        }
    };

	/**
	 * The Handler binds to the looper of the thread that constructs the Sharer.
	 */
	private Handler vkHandler = new Handler();
	private Runnable vkRunnable = new Runnable(){
		public void run(){
			postVKWall();
		}
	};
	
	private void postVKWall() {
        // Without a resumable session, this call only starts login, and the dialog appears later
        // through onReceiveNewToken.
        if (!VKSdk.wakeUpSession()) {
            VKSdk.authorize(sMyScope);
        } else {
        	VKShareDialog sh = new VKShareDialog();
			// A bitmap from the first shareVk takes precedence; the resource overload clears it so
			// that the drawable is decoded here instead.
			if (bitmap != null) {
				sh.setAttachmentImages(new VKUploadImage[]{
                        new VKUploadImage(bitmap, VKImageParameters.pngImage())
                });
			} else {
				sh.setAttachmentImages(new VKUploadImage[]{
                    new VKUploadImage(BitmapFactory.decodeResource(context.getResources(), resource),
                                      VKImageParameters.pngImage())
            });
			}
        	sh.setText(text)
        	.setAttachmentLink(title, url)
            .setShareDialogListener(new VKShareDialog.VKShareDialogListener() {
                @Override
                public void onVkShareComplete(int postId) {
                }
                @Override
                public void onVkShareCancel() {
                }
            }).show(((ActionBarActivity)context).getSupportFragmentManager(),
                    "VK_SHARE_DIALOG");
        }
    }
	
	/**
	 * Pins the intent to the first resolved activity whose lowercased package starts with the
	 * Instagram package name; if none matches, a "Share to" chooser opens.
	 */
	private void createInstagramIntent(Uri uri, String caption){  
	    // Create the new Intent using the 'Send' action.  
	    Intent share = new Intent(Intent.ACTION_SEND);  
	    // Set the MIME type   
	    share.setType("image/*");  
	  
	   boolean sel = false;
	 // add caption  
	    share.putExtra(Intent.EXTRA_STREAM, uri);  
	    share.putExtra(Intent.EXTRA_TEXT, caption);  
	  
	    List<ResolveInfo> matches = context.getPackageManager().queryIntentActivities(share, 0);  
	    for (ResolveInfo info : matches) {  
	        if (info.activityInfo.packageName.toLowerCase().startsWith("com.instagram.android")) {  
	            share.setPackage(info.activityInfo.packageName);  
	            sel = true;
	            break;  
	        }  
	    } 
	    if (!sel) {
			Intent chooser = Intent.createChooser(share, "Share to");  
			context.startActivity(chooser);  
	    } else {
	       context.startActivity(share);
	    }
	}  
	
	/**
	 * Without the Twitter app, falls back to the web tweet intent; only '#' is escaped, so "Vote
	 * #tag" becomes text=Vote %23tag, and a hashtag is not read as a URL fragment.
	 */
	private void createTwitterIntent(Uri uri, String caption){  
	    // Create the new Intent using the 'Send' action.  
	    Intent share = new Intent(Intent.ACTION_SEND);  
	    // Set the MIME type   
	    share.setType("image/*");  
	  
	   boolean sel = false;
	 // add caption  
	    share.putExtra(Intent.EXTRA_STREAM, uri);  
	    share.putExtra(Intent.EXTRA_TEXT, caption);  
	  
	    List<ResolveInfo> matches = context.getPackageManager().queryIntentActivities(share, 0);  
	    for (ResolveInfo info : matches) {  
	        if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter.android")) {  
	            share.setPackage(info.activityInfo.packageName);  
	            sel = true;
	            break;  
	        }  
	    } 
	    if (!sel) {
	    	String url = "https://twitter.com/intent/tweet?text=" + caption.replace("#", "%23");
	    	context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	    } else {
	       context.startActivity(share);
	    }
	} 
	
	/**
	 * No MIME type is set, so activities are matched on the text-only ACTION_SEND intent.
	 */
	private void createTwitterIntentText(String caption){  
	    // Create the new Intent using the 'Send' action.  
	    Intent share = new Intent(Intent.ACTION_SEND);  
	    
	   boolean sel = false;
	 // add caption 
	    share.putExtra(Intent.EXTRA_TEXT, caption);    
	    List<ResolveInfo> matches = context.getPackageManager().queryIntentActivities(share, 0);  
	    for (ResolveInfo info : matches) {  
	        if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter.android")) {  
	            share.setPackage(info.activityInfo.packageName);  
	            sel = true;
	            break;  
	        }  
	    } 
	    if (!sel) {
	    	String url = "https://twitter.com/intent/tweet?text=" + caption.replace("#", "%23");
	    	context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	    } else {
	       context.startActivity(share);
	    }
	} 
	
	/**
	 * No package is pinned and no chooser is built, so the system resolves ACTION_SEND itself.
	 */
	private void createShareIntent(Uri uri, String caption){  
	    // Create the new Intent using the 'Send' action.  
	    Intent share = new Intent(Intent.ACTION_SEND);  
	    // Set the MIME type   
	    share.setType("image/*");  
	    // add caption  
	    share.putExtra(Intent.EXTRA_STREAM, uri);  
	    share.putExtra(Intent.EXTRA_TEXT, caption); 
	    context.startActivity(share);
	}  
	
	public void onResume() {
		// Each lifecycle forwarder does nothing while context is null.
		if (context != null) {
			VKUIHelper.onResume((Activity) context);
		}
	}

	public void onPause() {
		if (context != null) {
			VKUIHelper.onResume((Activity) context);
		}
	}

	public void onDestroy() {
		if (context != null) {
			VKUIHelper.onDestroy((Activity) context);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes activity results to the VK SDK so that a finished login can reach sdkListener.
		VKUIHelper.onActivityResult(requestCode, resultCode, data);
	}
}
