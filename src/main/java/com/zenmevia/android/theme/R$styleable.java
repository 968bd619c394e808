/*
 * Groups attribute resource IDs into int arrays, one per styleable, for
 * Context.obtainStyledAttributes and Resources.obtainAttributes; the returned TypedArray keeps the
 * array's order, so the value for element i is read at index i, and the int constants here are
 * such positions. Values below 2130706432 (0x7F000000) are platform attribute IDs and values at or
 * above it belong to the app. Where an array mixes both, as Toolbar does, the platform IDs come
 * first and all IDs ascend. A TypedArray from these calls should be recycled once its values are
 * read.
 */
package com.zenmevia.android.theme;

public final class R$styleable {
    /**
     * Index 0 of ColorTintable, whose only element is 2130969390.
     */
    public static final int ColorTintable_tintColor = 0x00000000;
    /**
     * Index 0 of FontThemeable; that single ID, 2130968964, also sits at index 15 of
     * AppCompatTextView and index 12 of TextAppearance, so the same attribute needs a different
     * index in each array.
     */
    public static final int FontThemeable_fontFamily = 0x00000000;
    /**
     * 0x14 is 20, and Toolbar[20] is 2130969300; this index is only valid on a TypedArray obtained
     * with the Toolbar array.
     */
    public static final int Toolbar_subtitleTextColor = 0x00000014;
    /**
     * 0x1d is 29, the last of Toolbar's 30 positions, so Toolbar[29] is 2130969407; inserting an
     * ID earlier in Toolbar without updating these indexes would make both of them read the wrong
     * attribute.
     */
    public static final int Toolbar_titleTextColor = 0x0000001d;
    /**
     * Shares 2130968834 through 2130968839 with Toolbar, but at positions 3 to 8 here and 5 to 10
     * there, so Toolbar's index constants cannot be applied to a TypedArray built from this array.
     */
    public static final int[] ActionBar = {2130968660, 2130968667, 2130968668, 2130968834, 2130968835,
            2130968836, 2130968837, 2130968838, 2130968839, 2130968878, 2130968889, 2130968890, 2130968917,
            2130969002, 2130969008, 2130969014, 2130969015, 2130969017, 2130969030, 2130969046, 2130969102,
            2130969165, 2130969189, 2130969200, 2130969201, 2130969298, 2130969301, 2130969392, 2130969408};
    /**
     * Its only element, 16842931, is also index 0 of LinearLayoutCompat_Layout.
     */
    public static final int[] ActionBarLayout = {16842931};
    public static final int[] ActionMenuItemView = {16843071};
    /**
     * Empty, so a TypedArray obtained with it has length 0 and no index is valid.
     */
    public static final int[] ActionMenuView = {};
    public static final int[] ActionMode = {2130968660, 2130968667, 2130968790, 2130969002, 2130969301,
            2130969408};
    public static final int[] ActivityChooserView = {2130968934, 2130969032};
    /**
     * One platform ID at index 0, followed by seven app IDs at indexes 1 to 7.
     */
    public static final int[] AlertDialog = {16842994, 2130968709, 2130968710, 2130969082, 2130969085,
            2130969162, 2130969248, 2130969250};
    /**
     * Holds the same six IDs in the same order as StateListDrawable, so indexes carry over between
     * the two, though they are separate array objects.
     */
    public static final int[] AnimatedStateListDrawableCompat = {16843036, 16843156, 16843157,
            16843158, 16843532, 16843533};
    public static final int[] AnimatedStateListDrawableItem = {16842960, 16843161};
    public static final int[] AnimatedStateListDrawableTransition = {16843161, 16843849,
            16843850, 16843851};
    /**
     * AppCompatImageView and AppCompatSeekBar each start with one platform ID, so their app
     * attributes begin at index 1.
     */
    public static final int[] AppCompatImageView = {16843033, 2130969263, 2130969389, 2130969391};
    public static final int[] AppCompatSeekBar = {16843074, 2130969386, 2130969387, 2130969388};
    public static final int[] AppCompatTextHelper = {16842804, 16843117, 16843118, 16843119,
            16843120, 16843666, 16843667};
    public static final int[] AppCompatTextView = {16842804, 2130968650, 2130968651, 2130968652,
            2130968653, 2130968654, 2130968896, 2130968897, 2130968898, 2130968899, 2130968901, 2130968902,
            2130968903, 2130968904, 2130968960, 2130968964, 2130968973, 2130969055, 2130969074, 2130969352,
            2130969379};
    /**
     * The longest array: two platform IDs at indexes 0 and 1, then app IDs, so the app attribute
     * 2130968577 is at index 2.
     */
    public static final int[] AppCompatTheme = {16842839, 16842926, 2130968577, 2130968578, 2130968580,
            2130968582, 2130968583, 2130968584, 2130968586, 2130968587, 2130968588, 2130968589, 2130968591,
            2130968592, 2130968593, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600,
            2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608,
            2130968609, 2130968610, 2130968611, 2130968612, 2130968613, 2130968625, 2130968626, 2130968627,
            2130968630, 2130968631, 2130968649, 2130968687, 2130968702, 2130968703, 2130968704, 2130968705,
            2130968706, 2130968713, 2130968714, 2130968748, 2130968755, 2130968796, 2130968797, 2130968798,
            2130968799, 2130968800, 2130968801, 2130968802, 2130968815, 2130968816, 2130968822, 2130968847,
            2130968882, 2130968885, 2130968886, 2130968891, 2130968893, 2130968906, 2130968907, 2130968910,
            2130968911, 2130968912, 2130969014, 2130969029, 2130969077, 2130969078, 2130969079, 2130969080,
            2130969086, 2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092, 2130969093,
            2130969094, 2130969180, 2130969181, 2130969182, 2130969188, 2130969190, 2130969204, 2130969205,
            2130969206, 2130969207, 2130969221, 2130969228, 2130969229, 2130969230, 2130969260, 2130969261,
            2130969320, 2130969363, 2130969364, 2130969365, 2130969366, 2130969368, 2130969369, 2130969370,
            2130969371, 2130969375, 2130969376, 2130969410, 2130969411, 2130969412, 2130969413, 2130969435,
            2130969438, 2130969439, 2130969440, 2130969442, 2130969443, 2130969444, 2130969445, 2130969446,
            2130969447, 2130969448};
    /**
     * Its single element equals R$attr.bottomSheetStyle (2130968692), so index 0 of the TypedArray
     * reads that theme attribute.
     */
    public static final int[] BottomSheet = {2130968692};
    public static final int[] ButtonBarLayout = {2130968634};
    public static final int[] ColorBars = {2130968672, 2130968673, 2130968674, 2130968675, 2130968676};
    public static final int[] ColorPicker = {2130968823, 2130968824, 2130968825, 2130968826, 2130968827,
            2130968828};
    /**
     * Shares 16843173 at index 0 with GradientColorItem.
     */
    public static final int[] ColorStateListItem = {16843173, 16843551, 2130968635};
    public static final int[] ColorTintable = {2130969390};
    public static final int[] CompoundButton = {16843015, 2130968707, 2130968715, 2130968716};
    public static final int[] DrawerArrowToggle = {2130968641, 2130968642, 2130968671, 2130968795,
            2130968900, 2130968987, 2130969258, 2130969382};
    public static final int[] FloatingActionButton = {2130968661, 2130968669, 2130968670, 2130968686,
            2130968888, 2130968895, 2130968917, 2130968930, 2130968951, 2130968952, 2130969007, 2130969016,
            2130969122, 2130969195, 2130969214, 2130969239, 2130969242, 2130969246, 2130969431};
    public static final int[] FontFamily = {2130968965, 2130968966, 2130968967, 2130968968, 2130968969,
            2130968970, 2130968971};
    public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144,
            2130968963, 2130968972, 2130968973, 2130968974, 2130969420};
    public static final int[] FontThemeable = {2130968964};
    /**
     * FragmentContainerView lacks 16842960, so 16842961 sits at index 2 here but at index 1 there.
     */
    public static final int[] Fragment = {16842755, 16842960, 16842961};
    public static final int[] FragmentContainerView = {16842755, 16842961};
    public static final int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171,
            16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] GradientColorItem = {16843173, 16844052};
    public static final int[] InputMask = {2130968737, 2130969105};
    public static final int[] LinearLayoutCompat = {16842927, 16842948, 16843046, 16843047, 16843048,
            2130968890, 2130968892, 2130969123, 2130969245};
    public static final int[] LinearLayoutCompat_Layout = {16842931, 16842996, 16842997, 16843137};
    public static final int[] ListPopupWindow = {16843436, 16843437};
    public static final int[] MenuGroup = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    /**
     * Thirteen platform IDs at indexes 0 to 12, then ten app IDs at indexes 13 to 22.
     */
    public static final int[] MenuItem = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230,
            16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375,
            2130968594, 2130968614, 2130968616, 2130968636, 2130968832, 2130969023, 2130969024,
            2130969174, 2130969244, 2130969414};
    public static final int[] MenuView = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056,
            16843057, 2130969194, 2130969280};
    public static final int[] PopupWindow = {16843126, 16843465, 2130969175};
    public static final int[] PopupWindowBackgroundState = {2130969269};
    public static final int[] RecycleListView = {2130969176, 2130969179};
    public static final int[] SearchView = {16842970, 16843039, 16843296, 16843364,
            2130968783, 2130968829, 2130968879, 2130968988, 2130969025, 2130969060, 2130969202,
            2130969203, 2130969219, 2130969220, 2130969281, 2130969302, 2130969436};
    public static final int[] Spinner = {16842930, 16843126, 16843131, 16843362, 2130969189};
    public static final int[] StateListDrawable = {16843036, 16843156, 16843157, 16843158, 16843532,
            16843533};
    public static final int[] StateListDrawableItem = {16843161};
    /**
     * Twelve consecutive IDs from 2130969303 to 2130969314, so an element's index equals its ID
     * minus 2130969303; for example 2130969308 is index 5.
     */
    public static final int[] SwipeListView = {2130969303, 2130969304, 2130969305, 2130969306,
            2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313,
            2130969314};
    public static final int[] SwitchCompat = {16843044, 16843045, 16843074,
            2130969247, 2130969262, 2130969318, 2130969319, 2130969321, 2130969383, 2130969384,
            2130969385, 2130969417, 2130969418, 2130969419};
    /**
     * Index 12, the first app ID, is 2130968964, the same ID that FontThemeable reads at index 0.
     */
    public static final int[] TextAppearance = {16842901, 16842902, 16842903, 16842904, 16842906,
            16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165,
            2130968964, 2130968973, 2130969352, 2130969379};
    /**
     * Three platform IDs lead, so the app attributes here start at index 3.
     */
    public static final int[] TitlePageIndicator = {16842901, 16842904, 16842964,
            2130968782, 2130968975, 2130968976, 2130968977, 2130968978, 2130968979, 2130968980,
            2130969075, 2130969231, 2130969232, 2130969405, 2130969416};
    /**
     * Two platform IDs lead at indexes 0 and 1, and the 28 app IDs fill indexes 2 to 29, which the
     * Toolbar_ constants above point into.
     */
    public static final int[] Toolbar = {16842927, 16843072,
            2130968708, 2130968791, 2130968792, 2130968834, 2130968835, 2130968836, 2130968837,
            2130968838, 2130968839, 2130969102, 2130969103, 2130969121, 2130969124, 2130969163,
            2130969164, 2130969189, 2130969298, 2130969299, 2130969300, 2130969392, 2130969399,
            2130969400, 2130969401, 2130969402, 2130969403, 2130969404, 2130969406, 2130969407};
    public static final int[] View = {16842752, 16842970, 2130969177, 2130969178, 2130969381};
    public static final int[] ViewBackgroundHelper = {16842964, 2130968669, 2130968670};
    public static final int[] ViewPagerIndicator = {2130969437};
    public static final int[] ViewStubCompat = {16842960, 16842994, 16842995};
    /**
     * From here to the end, every array holds only platform IDs, all below 2130706432.
     * Single-element arrays holding 16842964, like this one, recur under many names, and each is a
     * separate object read at index 0.
     */
    public static final int[] actionBarLayout = {16842964};
    public static final int[] actionBarSelectable = {16842964};
    /**
     * actionBarTitle, alertDialogTitle, friendsInviteHeader, friendsInviteText, infoText,
     * messageCharCounter and the four notifyPopup arrays all hold 16842901, 16842903 and 16842904
     * at indexes 0 to 2.
     */
    public static final int[] actionBarTitle = {16842901, 16842903, 16842904};
    public static final int[] alertDialogTitle = {16842901, 16842903, 16842904};
    public static final int[] attachmentBackground = {16842964};
    public static final int[] backgroundImage = {16842964};
    public static final int[] bottomBar = {16842964};
    public static final int[] button = {16842901, 16842903, 16842904, 16842927, 16842964, 16842970, 16842981};
    public static final int[] checkBox = {16842904, 16842927, 16842970, 16842981, 16843015};
    public static final int[] chooserListItemText = {16842904};
    public static final int[] contentDivider = {16842964};
    /**
     * conversationListFriends, conversationListNewMessage and headerBar each hold the six
     * consecutive IDs 16842964 to 16842969 at indexes 0 to 5.
     */
    public static final int[] conversationListFriends = {16842964, 16842965, 16842966, 16842967,
            16842968, 16842969};
    /**
     * Adds three text IDs in front of the six-ID run and 16843119 after it, so 16842964 moves from
     * index 0 to index 3 and 16843119 lands at index 9.
     */
    public static final int[] conversationListFriendsText = {16842901, 16842903, 16842904, 16842964,
            16842965, 16842966, 16842967, 16842968, 16842969, 16843119};
    /**
     * These four conversationListItem arrays are identical, with 16842903 at index 0 and 16842904
     * at index 1.
     */
    public static final int[] conversationListItemDate = {16842903, 16842904};
    public static final int[] conversationListItemDraft = {16842903, 16842904};
    public static final int[] conversationListItemName = {16842903, 16842904};
    public static final int[] conversationListItemSnippet = {16842903, 16842904};
    public static final int[] conversationListItemUnread = {16842901, 16842904, 16842964};
    public static final int[] conversationListNewMessage = {16842964, 16842965, 16842966, 16842967,
            16842968, 16842969};
    public static final int[] conversationListNewMessageText = {16842901, 16842903, 16842904,
            16842964, 16842965, 16842966, 16842967, 16842968, 16842969, 16843119};
    public static final int[] dialogHeader = {16842901, 16842903, 16842904, 16842964, 16842966};
    public static final int[] friendsIndicator = {16842964};
    public static final int[] friendsInviteButton = {16842964};
    public static final int[] friendsInviteHeader = {16842901, 16842903, 16842904};
    public static final int[] friendsInviteText = {16842901, 16842903, 16842904};
    public static final int[] friendsListButton = {16842964};
    public static final int[] friendsListInfo = {16842964};
    public static final int[] friendsListInfoFrameText = {16842903, 16842904};
    /**
     * friendsListItemMsisdn and friendsListItemName hold the same nine IDs, ending with 16843119
     * at index 8.
     */
    public static final int[] friendsListItemMsisdn = {16842903, 16842904, 16842964, 16842965,
            16842966, 16842967, 16842968, 16842969, 16843119};
    public static final int[] friendsListItemName = {16842903, 16842904, 16842964, 16842965, 16842966,
            16842967, 16842968, 16842969, 16843119};
    public static final int[] headerBar = {16842964, 16842965, 16842966, 16842967, 16842968, 16842969};
    public static final int[] imageButton = {16842927, 16842964, 16842970, 16842981};
    public static final int[] infoText = {16842901, 16842903, 16842904};
    public static final int[] inviteFriendsBackgroundStyle = {16842964};
    /**
     * Shares its name with the view ID R$id.listView, but this is an int array of two attribute
     * IDs, not a view ID.
     */
    public static final int[] listView = {16843003, 16843049};
    public static final int[] messageCharCounter = {16842901, 16842903, 16842904};
    public static final int[] messageEditor = {16842903, 16842904, 16842906, 16842964};
    public static final int[] messageListGroupHeader = {16842903, 16842904, 16842927, 16842964, 16843105};
    public static final int[] messageListItemIncomingText = {16842904};
    public static final int[] messageListItemNumbersText = {16842904};
    public static final int[] messageListItemText = {16842904};
    public static final int[] messageRoutingButton = {16842964};
    /**
     * Nine platform IDs at indexes 0 to 8, with 16843001 last at index 8.
     */
    public static final int[] messageSendButton = {16842901, 16842903, 16842904, 16842927, 16842964,
            16842970, 16842981, 16842999, 16843001};
    public static final int[] notifyPopupDate = {16842901, 16842903, 16842904};
    public static final int[] notifyPopupName = {16842901, 16842903, 16842904};
    public static final int[] notifyPopupText = {16842901, 16842903, 16842904};
    public static final int[] notifyPopupUnread = {16842901, 16842903, 16842904};
    public static final int[] preferenceListItem = {16842901, 16842903, 16842904, 16842964};
    public static final int[] recipientsAddButton = {16842964, 16843033};
    public static final int[] recipientsEditor = {16842903, 16842904};
    public static final int[] recipientsEditorPopUp = {16843126, 16843437};
    public static final int[] recipientsToText = {16842901, 16842903, 16842904, 16842964};
    public static final int[] tabIndicator = {16842964};
    public static final int[] titleIndicator = {16842904, 16842964};
    public static final int[] topBar = {16842964};
    /**
     * The three text IDs 16842901, 16842903 and 16842904 at indexes 0 to 2, then 16843091 and
     * 16843099 at indexes 3 and 4.
     */
    public static final int[] windowTitle = {16842901, 16842903, 16842904, 16843091, 16843099};
    public static final int[] windowTitleBackground = {16842964};

    /**
     * Private and empty, so the class serves only as a holder of static fields.
     */
    private R$styleable() {
    }
}
