package org.lansavel.voip.sipua.tel;

import android.widget.ImageView;

/**
 * Loading a caller's picture.
 */
public class ContactImageTrack {

	/**
	 * Told when a picture has been loaded into iView.
	 */
	public interface OnImageLoadCompleteListener {
		void onImageLoadComplete(int token, Object cookie, ImageView iView, boolean imagePresent);
	}

	/**
	 * Remembers whose picture is shown, so that it is loaded again only for someone else.
	 */
	public static class ImageTracker {
		private Object mCurrentRequest;
		private int mPhotoState;

		/**
		 * True when request (a CallerId or a call's connection) is not the one shown.
		 */
		public boolean isDifferentImageRequest(Object request) {
			return mCurrentRequest == null || mCurrentRequest != request;
		}

		public void setPhotoRequest(CallerId request) {
			mCurrentRequest = request;
		}

		/**
		 * -1 unknown, else whether a picture is shown.
		 */
		public void setPhotoState(int state) {
			mPhotoState = state;
		}
	}
}
