/*
 * Supplies the onboarding ViewPager with one page per OnBoardItem, in list order. For each
 * position, instantiateItem inflates the onboard_item layout and fills its image, header and
 * description from the item. It attaches the page to the container and returns the page view
 * itself as the page's key object. isViewFromObject and destroyItem depend on that key being the
 * view.
 */
package sa.com.is.mpass.authenticator.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

import sa.caltatix.al.oula.auth.R;

/** The onboarding pager's pages, one per OnBoardItem. */
public class OnBoard_Adapter extends PagerAdapter {

    private final Context mContext;
    /**
     * Held as passed in. The page count follows this list's size, so after a change the pager must
     * be told through notifyDataSetChanged.
     */
    private final ArrayList<OnBoardItem> onBoardItems;

    public OnBoard_Adapter(Context mContext, ArrayList<OnBoardItem> items) {
        this.mContext = mContext;
        this.onBoardItems = items;
    }

    @Override
    public int getCount() {
        return onBoardItems.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The key object from instantiateItem is the page view itself, so identity comparison is
        // enough.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The view is inflated with attachToRoot false so that the container's layout params
        // apply. It is then added explicitly below.
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.onboard_item, container, false);
        OnBoardItem item = onBoardItems.get(position);
        ((ImageView) itemView.findViewById(R.id.iv_onboard)).setImageResource(item.getImageID());
        ((TextView) itemView.findViewById(R.id.tv_header)).setText(item.getTitle());
        ((TextView) itemView.findViewById(R.id.tv_desc)).setText(item.getDescription());
        // The pager expects instantiateItem to add the page itself; without this call the page
        // would never show.
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The object is the view returned by instantiateItem, so the cast always holds.
        container.removeView((View) object);
    }
}
