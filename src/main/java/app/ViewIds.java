/*
 * Only static int constants, copied from the generated R.id class when ViewIds is loaded, so
 * settings code can name its views here rather than through R. The class holds no state and takes
 * no calls.
 */
package app;

import shotime.stream.com.R;

/** The view ids that the settings fragments look up, each the R.id of the same name. */
public final class ViewIds {
    public static final int etOldPassword = R.id.etOldPassword;
    public static final int etNewPassword = R.id.etNewPassword;
    public static final int etConfirmPassword = R.id.etConfirmPassword;
    public static final int btn_positive = R.id.btn_positive;
    public static final int btn_negative = R.id.btn_negative;
    public static final int recyclerView = R.id.recyclerView;
    public static final int tvName = R.id.tvName;
    public static final int tvUsername = R.id.tvUsername;
    public static final int tvURL = R.id.tvURL;
    public static final int iv_next = R.id.iv_next;
    public static final int tvManageProfile = R.id.tvManageProfile;

    /**
     * Private, so the class is never instantiated.
     */
    private ViewIds() {
    }
}
