/*
 * Square clickable hub that shows the current avatar icon, loaded from assets through the bitmap
 * pool, and a badge counting unseen outfits, both read from AvatarDao. A click, handled through
 * ButtonUtils, runs the callback set by setTriggerCallback. refresh re-reads both values; it runs
 * once at construction and can be called again later.
 */
package org.velvevex.wisdom.activities.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import org.velvevex.wisdom.R;
import org.velvevex.wisdom.data.avatar.AvatarDao;
import org.velvevex.wisdom.facilities.bitmaps.BitmapPoolManager;
import org.velvevex.wisdom.utils.ButtonUtils;

/**
 * 阿凡达枢纽界面元素.
 */
public class AvatarHubView extends LinearLayout {
    private final ImageView avatarIcon;
    private final TextView notificationIndicator;
    private Runnable triggerCallback;

    public AvatarHubView(@NonNull Context context, int widthDp) {
        super(context);
        this.setOrientation(VERTICAL);

        // 加载资源
        float density = context.getResources().getDisplayMetrics().density;
        int widthPx = (int) (widthDp * density);
        // Height is also computed from widthDp, so the view is square; 48 dp at density 2 gives 96
        // × 96 px.
        int heightPx = (int) (widthDp * density);
        this.setLayoutParams(new ViewGroup.LayoutParams(widthPx, heightPx));
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_avatar_hub, this, true);

        // 找到元素
        avatarIcon = findViewById(R.id.avatar_icon);
        notificationIndicator = findViewById(R.id.notification_indicator);

        // 绑定动作
        ButtonUtils.setOnClickListenerWithBounce(this, v -> handleTriggered());

        // Gives the view the fixed id avatar_hub so it can be found by id.
        this.setId(R.id.avatar_hub);
        refresh();
    }

    public void setTriggerCallback(Runnable callback) {
        this.triggerCallback = callback;
    }

    public void refresh() {
        String iconPath = AvatarDao.getInstance().getCurrentAvatarIconPath();
        // Without an icon path it returns before updating the badge, so the badge keeps its
        // previous state.
        if (iconPath == null) return;
        Bitmap bitmap = BitmapPoolManager.getInstance().getFromAssets(iconPath);
        avatarIcon.setImageBitmap(bitmap);

        int unseenNum = AvatarDao.getInstance().getUnseenOutfitsCount();
        setNotificationCount(unseenNum);
    }

    public void setNotificationCount(int num) {
        // Zero or negative counts hide the badge; a positive count is shown as its number.
        if (num <= 0) {
            notificationIndicator.setVisibility(GONE);
        } else {
            notificationIndicator.setText(String.valueOf(num));
            notificationIndicator.setVisibility(VISIBLE);
        }
    }

    public void hideNotification() {
        notificationIndicator.setVisibility(GONE);
    }

    private void handleTriggered() {
        // Clicks do nothing until a callback has been set.
        if (triggerCallback != null) {
            triggerCallback.run();
        }
    }
}
