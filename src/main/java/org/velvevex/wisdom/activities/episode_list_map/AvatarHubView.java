/*
 * A square tappable hub that shows the current avatar's icon and a badge with the number of unseen
 * outfits, and runs a caller-supplied callback when pressed. The constructor sizes and inflates
 * the hub, wires the bounce click to the callback, and fills it in once through refresh, which can
 * be called again later to pick up a changed avatar or count.
 */
package org.velvevex.wisdom.activities.episode_list_map;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.velvevex.wisdom.R;
import org.velvevex.wisdom.data.avatar.AvatarDao;
import org.velvevex.wisdom.facilities.bitmaps.BitmapPoolManager;
import org.velvevex.wisdom.utils.ButtonUtils;

/**
 * Avatar hub, from which the avatar maker is opened.
 */
public class AvatarHubView extends LinearLayout {

	private final ImageView avatarIcon;
	private final TextView  notificationIndicator;
	
	/**
	 * A callback in case the hub is pressed.
	 */
	private Runnable triggerCallback;

	public AvatarHubView(Context context, int sizeInDp) {
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);
		
		// Setup size and layout of the hub
		float density = context.getResources().getDisplayMetrics().density;
		// Size is given in dp and converted to pixels, e.g. 80 dp at density 2.0 gives a 160 by
		// 160 pixel hub.
		int size = (int)(sizeInDp*density);
		this.setLayoutParams(new ViewGroup.LayoutParams(size, size));
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.view_avatar_hub, this, true);
		
		avatarIcon = (ImageView)this.findViewById(R.id.avatar_icon);
		notificationIndicator = (TextView)this.findViewById(R.id.notification_indicator);
		
		// Setup behavior of this button
		ButtonUtils.setOnClickListenerWithBounce(this, v -> {
			handleTriggered();
		});
		this.setId(R.id.avatar_hub);
		
		refresh();
	}
	
	public void setTriggerCallback(Runnable triggerCallback) {
		this.triggerCallback = triggerCallback;
	}
	
	public void refresh() {
		String iconPath = AvatarDao.getInstance().getCurrentAvatarIconPath();
		// With no current avatar icon the method returns before touching the badge, so both the
		// icon and the count keep their previous state.
		if ( iconPath == null ) return;
		
		Bitmap bitmap = BitmapPoolManager.getInstance().getFromAssets(iconPath);
		avatarIcon.setImageBitmap(bitmap);
		
		int count = AvatarDao.getInstance().getUnseenOutfitsCount();
		setNotificationCount(count);
	}
	
	public void setNotificationCount(int count) {
		// Zero or a negative count hides the badge instead of showing a number.
		if ( count <= 0 ) {
			notificationIndicator.setVisibility(View.GONE);
		}
		else {
			notificationIndicator.setText(String.valueOf(count));
			notificationIndicator.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideNotification() {
		notificationIndicator.setVisibility(View.GONE);
	}
	
	private void handleTriggered() {
		if ( triggerCallback != null ) {
			triggerCallback.run();
		}
	}
}
