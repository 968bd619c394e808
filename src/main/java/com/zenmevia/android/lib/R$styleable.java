/*
 * Gathers, as static final fields, int arrays of attribute resource ids, one per styleable group,
 * plus int constants that give positions inside four of those arrays. Under the Android styleable
 * convention the class follows, a caller passes one array to an attribute lookup such as
 * obtainStyledAttributes and gets values back in the array's order. The caller then reads a slot
 * with the index constant that shares the array's name prefix. No code here runs, and no state
 * changes. The only coupling is positional: reordering, inserting or removing an entry shifts
 * which attribute every later index reads.
 */
package com.zenmevia.android.lib;

/**
 * Declared final, so no subclass can add or shadow fields; all content is reached through static
 * fields of the class itself.
 */
public final class R$styleable {
  /**
   * Holds 28 ids in ascending order. A value can sit at different positions in different arrays:
   * 2130968660 is entry 0 here and in ActionMode, but 2130969408 is position 27 here and position
   * 5 there. A position therefore belongs to one array and cannot be carried over to another.
   */
  public static final int[] ActionBar = new int[] {
    2130968660, 2130968667, 2130968668, 2130968834, 2130968835, 2130968836, 2130968837, 
    2130968838, 2130968839, 2130968878, 2130968889, 2130968890, 2130968917, 2130969002, 
    2130969008, 2130969014, 2130969015, 2130969017, 2130969030, 2130969046, 
    2130969102, 2130969165, 2130969189, 2130969200, 2130969201, 2130969298, 
    2130969301, 2130969392, 2130969408 };
  /**
   * A single entry, so 0 is the only valid position. The same value 16842931 also opens
   * CoordinatorLayout_Layout and LinearLayoutCompat_Layout.
   */
  public static final int[] ActionBarLayout = new int[] {
    16842931 };
  /**
   * Its only id, 16843071, is also position 0 of CardView, which continues with 16843072 at
   * position 1.
   */
  public static final int[] ActionMenuItemView = new int[] {
    16843071 };
  /**
   * A zero-length array rather than null, so taking its length or looping over it works and sees
   * nothing, while reading any index throws ArrayIndexOutOfBoundsException.
   */
  public static final int[] ActionMenuView = new int[0];
  public static final int[] ActionMode = new int[] {
    2130968660, 2130968667, 2130968790, 2130969002, 2130969301, 2130969408 };
  /**
   * Seventeen ids in ascending order, read through the ActionsContentView_ constants below, which
   * cover positions 0 through 16 with no gaps. For example, ActionsContentView_fade_type is 8, so
   * it reads the slot for 2130968954, the ninth entry.
   */
  public static final int[] ActionsContentView = new int[] {
    2130968623, 2130968624, 2130968846, 2130968913, 2130968914, 2130968915, 2130968916, 
    2130968953, 2130968954, 2130968961, 2130969237, 2130969238, 2130969255, 2130969256, 
    2130969315, 2130969316, 2130969317 };
  public static final int[] ActivityChooserView = new int[] {
    2130968934, 2130969032 };
  public static final int[] AlertDialog = new int[] {
    16842994, 2130968709, 2130968710, 2130969082, 2130969085, 2130969162, 2130969248, 
    2130969250 };
  /**
   * Holds the same six ids, in the same order, as StateListDrawable, so one position picks the
   * same id in both arrays while the two lists stay identical.
   */
  public static final int[] AnimatedStateListDrawableCompat = new int[] {
    16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
  public static final int[] AnimatedStateListDrawableItem = new int[] {
    16842960, 16843161 };
  public static final int[] AnimatedStateListDrawableTransition = new int[] {
    16843161, 16843849, 16843850, 16843851 };
  public static final int[] AppBarLayout = new int[] {
    16842964, 16843919, 16844096, 2130968917, 2130968936, 2130969072, 2130969073 };
  public static final int[] AppBarLayoutStates = new int[] {
    2130969270, 2130969271, 2130969273, 2130969274 };
  public static final int[] AppBarLayout_Layout = new int[] {
    2130969070, 2130969071 };
  public static final int[] AppCompatImageView = new int[] {
    16843033, 2130969263, 2130969389, 2130969391 };
  public static final int[] AppCompatSeekBar = new int[] {
    16843074, 2130969386, 2130969387, 2130969388 };
  public static final int[] AppCompatTextHelper = new int[] {
    16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667 };
  public static final int[] AppCompatTextView = new int[] {
    16842804, 2130968650, 2130968651, 2130968652, 2130968653, 2130968654, 2130968896, 
    2130968897, 2130968898, 2130968899, 2130968901, 2130968902, 2130968903, 2130968904, 
    2130968960, 2130968964, 2130968973, 2130969055, 2130969074, 2130969352, 
    2130969379 };
  /**
   * Ascends from 16842839 to 2130969448 across more than a hundred entries and has no index
   * constants here, so a position can only be found by counting. Inserting one id near the front
   * would move every later position up by one.
   */
  public static final int[] AppCompatTheme = new int[] {
    16842839, 16842926, 2130968577, 2130968578, 2130968580, 2130968582, 2130968583, 
    2130968584, 2130968586, 2130968587, 2130968588, 2130968589, 2130968591, 2130968592, 
    2130968593, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 
    2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 
    2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968611, 
    2130968612, 2130968613, 2130968625, 2130968626, 2130968627, 2130968630, 
    2130968631, 2130968649, 2130968687, 2130968702, 2130968703, 2130968704, 
    2130968705, 2130968706, 2130968713, 2130968714, 2130968748, 2130968755, 
    2130968796, 2130968797, 2130968798, 2130968799, 2130968800, 2130968801, 
    2130968802, 2130968815, 2130968816, 2130968822, 2130968847, 2130968882, 
    2130968885, 2130968886, 2130968891, 2130968893, 2130968906, 2130968907, 
    2130968910, 2130968911, 2130968912, 2130969014, 2130969029, 2130969077, 
    2130969078, 2130969079, 2130969080, 2130969086, 2130969087, 2130969088, 
    2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 
    2130969180, 2130969181, 2130969182, 2130969188, 2130969190, 2130969204, 
    2130969205, 2130969206, 2130969207, 2130969221, 2130969228, 2130969229, 
    2130969230, 2130969260, 2130969261, 2130969320, 2130969363, 2130969364, 
    2130969365, 2130969366, 2130969368, 2130969369, 2130969370, 2130969371, 
    2130969375, 2130969376, 2130969410, 2130969411, 2130969412, 2130969413, 
    2130969435, 2130969438, 2130969439, 2130969440, 2130969442, 2130969443, 
    2130969444, 2130969445, 2130969446, 2130969447, 2130969448 };
  public static final int[] BottomAppBar = new int[] {
    2130968669, 2130968917, 2130968946, 2130968947, 2130968948, 2130968949, 2130968950, 
    2130969009 };
  public static final int[] BottomNavigationView = new int[] {
    2130968669, 2130968917, 2130969040, 2130969042, 2130969044, 2130969045, 2130969047, 
    2130969050, 2130969051, 2130969052, 2130969054, 2130969124 };
  public static final int[] BottomSheet = new int[] {
    2130968692 };
  public static final int[] BottomSheetBehavior_Layout = new int[] {
    2130968669, 2130968679, 2130968680, 2130968681, 2130968683, 2130968684, 2130968685, 
    2130969239, 2130969242 };
  public static final int[] ButtonBarLayout = new int[] {
    2130968634 };
  public static final int[] CardView = new int[] {
    16843071, 16843072, 2130968726, 2130968727, 2130968728, 2130968730, 2130968731, 
    2130968732, 2130968840, 2130968841, 2130968842, 2130968843, 2130968844 };
  /**
   * Starts with six smaller ids, 16842804 through 16843237, before the 2130968751 block, and the
   * whole list ascends. A slot's position therefore depends on how many smaller ids come before
   * it.
   */
  public static final int[] Chip = new int[] {
    16842804, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968751, 2130968752, 
    2130968754, 2130968756, 2130968757, 2130968758, 2130968760, 2130968761, 
    2130968762, 2130968763, 2130968764, 2130968765, 2130968766, 2130968771, 
    2130968772, 2130968773, 2130968775, 2130968783, 2130968784, 2130968785, 
    2130968786, 2130968787, 2130968788, 2130968789, 2130968930, 2130969007, 
    2130969018, 2130969022, 2130969214, 2130969239, 2130969242, 2130969246, 
    2130969377, 2130969380 };
  public static final int[] ChipGroup = new int[] {
    2130968750, 2130968767, 2130968768, 2130968769, 2130969251, 2130969252 };
  public static final int[] CollapsingToolbarLayout = new int[] {
    2130968793, 2130968794, 2130968845, 2130968937, 2130968938, 2130968939, 2130968940, 
    2130968941, 2130968942, 2130968943, 2130969216, 2130969218, 2130969276, 2130969392, 
    2130969393, 2130969409 };
  public static final int[] CollapsingToolbarLayout_Layout = new int[] {
    2130969065, 2130969066 };
  public static final int[] ColorBars = new int[] {
    2130968672, 2130968673, 2130968674, 2130968675, 2130968676 };
  public static final int[] ColorPicker = new int[] {
    2130968823, 2130968824, 2130968825, 2130968826, 2130968827, 2130968828 };
  public static final int[] ColorStateListItem = new int[] {
    16843173, 16843551, 2130968635 };
  public static final int[] ColorTintable = new int[] {
    2130969390 };
  public static final int[] CompoundButton = new int[] {
    16843015, 2130968707, 2130968715, 2130968716 };
  public static final int[] CoordinatorLayout = new int[] {
    2130969053, 2130969275 };
  public static final int[] CoordinatorLayout_Layout = new int[] {
    16842931, 2130969062, 2130969063, 2130969064, 2130969067, 2130969068, 2130969069 };
  public static final int[] CountryChooserView = new int[] {
    2130968736, 2130968877 };
  /**
   * 2130968692 is position 1 here but the whole of BottomSheet at position 0. In
   * MaterialComponentsTheme, this array's two ids sit at positions 1 and 2.
   */
  public static final int[] DesignTheme = new int[] {
    2130968691, 2130968692 };
  public static final int[] DrawerArrowToggle = new int[] {
    2130968641, 2130968642, 2130968671, 2130968795, 2130968900, 2130968987, 2130969258, 
    2130969382 };
  public static final int[] ExtendedFloatingActionButton = new int[] {
    2130968917, 2130968944, 2130969007, 2130969246, 2130969249 };
  /**
   * Position 0 holds 2130968677, the same id as the single entry of
   * FloatingActionButton_Behavior_Layout. Position 1 exists only in this array, so index 1 is out
   * of range for the other.
   */
  public static final int[] ExtendedFloatingActionButton_Behavior_Layout = new int[] {
    2130968677, 2130968678 };
  public static final int[] FloatingActionButton = new int[] {
    2130968661, 2130968669, 2130968670, 2130968686, 2130968888, 2130968895, 2130968917, 
    2130968930, 2130968951, 2130968952, 2130969007, 2130969016, 2130969122, 2130969195, 
    2130969214, 2130969239, 2130969242, 2130969246, 2130969431 };
  public static final int[] FloatingActionButton_Behavior_Layout = new int[] {
    2130968677 };
  public static final int[] FlowLayout = new int[] {
    2130969048, 2130969076 };
  /**
   * Seven consecutive ids, 2130968965 through 2130968971, so here position n is the first id plus
   * n. That shortcut fails in arrays with gaps, such as TabLayout.
   */
  public static final int[] FontFamily = new int[] {
    2130968965, 2130968966, 2130968967, 2130968968, 2130968969, 2130968970, 2130968971 };
  public static final int[] FontFamilyFont = new int[] {
    16844082, 16844083, 16844095, 16844143, 16844144, 2130968963, 2130968972, 2130968973, 
    2130968974, 2130969420 };
  public static final int[] FontThemeable = new int[] {
    2130968964 };
  public static final int[] ForegroundLinearLayout = new int[] {
    16843017, 16843264, 2130968981 };
  /**
   * 16842961 is position 2 here but position 1 in FragmentContainerView, because that array leaves
   * out 16842960.
   */
  public static final int[] Fragment = new int[] {
    16842755, 16842960, 16842961 };
  public static final int[] FragmentContainerView = new int[] {
    16842755, 16842961 };
  public static final int[] GradientColor = new int[] {
    16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 
    16844048, 16844049, 16844050, 16844051 };
  public static final int[] GradientColorItem = new int[] {
    16843173, 16844052 };
  /**
   * Two ids: InputMask_char_representation reads position 0 and InputMask_mask reads position 1.
   * Any index above 1 is out of range.
   */
  public static final int[] InputMask = new int[] {
    2130968737, 2130969105 };
  public static final int[] LinearLayoutCompat = new int[] {
    16842927, 16842948, 16843046, 16843047, 16843048, 2130968890, 2130968892, 2130969123, 
    2130969245 };
  public static final int[] LinearLayoutCompat_Layout = new int[] {
    16842931, 16842996, 16842997, 16843137 };
  public static final int[] ListPopupWindow = new int[] {
    16843436, 16843437 };
  public static final int[] LoadingImageView = new int[] {
    2130968781, 2130969026, 2130969027 };
  public static final int[] MapAttrs = new int[] {
    2130968637, 2130968717, 2130968718, 2130968719, 2130968720, 2130968721, 2130968722, 
    2130968723, 2130969056, 2130969057, 2130969058, 2130969059, 2130969101, 2130969104, 
    2130969422, 2130969423, 2130969424, 2130969425, 2130969426, 2130969427, 
    2130969428, 2130969429, 2130969433, 2130969450 };
  public static final int[] MaterialAlertDialog = new int[] {
    2130968662, 2130968663, 2130968664, 2130968665 };
  public static final int[] MaterialAlertDialogTheme = new int[] {
    2130969106, 2130969107, 2130969108, 2130969109, 2130969110 };
  public static final int[] MaterialButton = new int[] {
    16843191, 16843192, 16843193, 16843194, 16843237, 2130968669, 2130968670, 2130968865, 
    2130968917, 2130969017, 2130969019, 2130969020, 2130969021, 2130969023, 
    2130969024, 2130969214, 2130969239, 2130969242, 2130969278, 2130969279 };
  public static final int[] MaterialButtonToggleGroup = new int[] {
    2130968749, 2130969252 };
  public static final int[] MaterialCardView = new int[] {
    16843237, 2130968729, 2130968751, 2130968753, 2130969214, 2130969239, 2130969242, 
    2130969272, 2130969278, 2130969279 };
  /**
   * Holds the single id 2130969432, which is also the only entry of MaterialRadioButton and
   * SwitchMaterial. All three arrays are read at position 0.
   */
  public static final int[] MaterialCheckBox = new int[] {
    2130969432 };
  public static final int[] MaterialComponentsTheme = new int[] {
    16842801, 2130968691, 2130968692, 2130968759, 2130968770, 2130968774, 2130968796, 
    2130968802, 2130968804, 2130968805, 2130968806, 2130968810, 2130968811, 
    2130968815, 2130968816, 2130968817, 2130968819, 2130968820, 2130968821, 
    2130968912, 2130968945, 2130968962, 2130969111, 2130969112, 2130969113, 
    2130969114, 2130969115, 2130969116, 2130969117, 2130969118, 2130969166, 
    2130969217, 2130969240, 2130969241, 2130969243, 2130969253, 2130969345, 
    2130969353, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 
    2130969359, 2130969360, 2130969361, 2130969362, 2130969367, 2130969372, 
    2130969373, 2130969378 };
  public static final int[] MaterialRadioButton = new int[] {
    2130969432 };
  /**
   * These two ids also appear together, in this order, in Chip, FloatingActionButton,
   * MaterialButton, MaterialCardView, TextInputLayout and BottomSheetBehavior_Layout. Each of
   * those arrays puts them at its own positions, never at 0 and 1 as here.
   */
  public static final int[] MaterialShape = new int[] {
    2130969239, 2130969242 };
  public static final int[] MenuGroup = new int[] {
    16842766, 16842960, 16843156, 16843230, 16843231, 16843232 };
  /**
   * Shares ids with MenuGroup but at shifted positions: 16842766 is position 0 in MenuGroup and
   * position 1 here, because this array opens with 16842754.
   */
  public static final int[] MenuItem = new int[] {
    16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 
    16843234, 16843235, 16843236, 16843237, 16843375, 2130968594, 2130968614, 
    2130968616, 2130968636, 2130968832, 2130969023, 2130969024, 2130969174, 
    2130969244, 2130969414 };
  public static final int[] MenuView = new int[] {
    16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969194, 
    2130969280 };
  public static final int[] NavigationView = new int[] {
    16842964, 16842973, 16843039, 2130968917, 2130969001, 2130969040, 2130969041, 
    2130969043, 2130969044, 2130969045, 2130969049, 2130969052, 2130969124 };
  public static final int[] PopupWindow = new int[] {
    16843126, 16843465, 2130969175 };
  public static final int[] PopupWindowBackgroundState = new int[] {
    2130969269 };
  public static final int[] RecycleListView = new int[] {
    2130969176, 2130969179 };
  public static final int[] RecyclerView = new int[] {
    16842948, 16842993, 2130968955, 2130968956, 2130968957, 2130968958, 2130968959, 
    2130969061, 2130969213, 2130969257, 2130969264 };
  public static final int[] ScrimInsetsFrameLayout = new int[] {
    2130969033 };
  public static final int[] ScrollingViewBehavior_Layout = new int[] {
    2130968682 };
  public static final int[] SearchView = new int[] {
    16842970, 16843039, 16843296, 16843364, 2130968783, 2130968829, 2130968879, 2130968988, 
    2130969025, 2130969060, 2130969202, 2130969203, 2130969219, 2130969220, 
    2130969281, 2130969302, 2130969436 };
  /**
   * Runs 2130968860 to 2130968870 but skips 2130968865, so 2130968866 is at position 5, not 6.
   */
  public static final int[] ShapeAppearance = new int[] {
    2130968860, 2130968861, 2130968862, 2130968863, 2130968864, 2130968866, 2130968867, 
    2130968868, 2130968869, 2130968870 };
  public static final int[] SignInButton = new int[] {
    2130968711, 2130968818, 2130969215 };
  public static final int[] Snackbar = new int[] {
    2130969253, 2130969254 };
  public static final int[] SnackbarLayout = new int[] {
    16843039, 2130968615, 2130968638, 2130968666, 2130968917, 2130969120 };
  public static final int[] Spinner = new int[] {
    16842930, 16843126, 16843131, 16843362, 2130969189 };
  public static final int[] StateListDrawable = new int[] {
    16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
  /**
   * Its only id, 16843161, is position 0 of AnimatedStateListDrawableTransition and position 1 of
   * AnimatedStateListDrawableItem.
   */
  public static final int[] StateListDrawableItem = new int[] {
    16843161 };
  /**
   * Twelve consecutive ids, 2130969303 through 2130969314, at positions 0 through 11.
   */
  public static final int[] SwipeListView = new int[] {
    2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 
    2130969310, 2130969311, 2130969312, 2130969313, 2130969314 };
  public static final int[] SwitchCompat = new int[] {
    16843044, 16843045, 16843074, 2130969247, 2130969262, 2130969318, 2130969319, 
    2130969321, 2130969383, 2130969384, 2130969385, 2130969417, 2130969418, 2130969419 };
  public static final int[] SwitchMaterial = new int[] {
    2130969432 };
  public static final int[] TabItem = new int[] {
    16842754, 16842994, 16843087 };
  /**
   * Runs from 2130969322 to 2130969348 but skips 2130969333 and 2130969345. Past each gap,
   * position is no longer the id minus the first id: 2130969334 is at position 11, not 12, and
   * 2130969346 is at position 22.
   */
  public static final int[] TabLayout = new int[] {
    2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 
    2130969329, 2130969330, 2130969331, 2130969332, 2130969334, 2130969335, 2130969336, 
    2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 
    2130969343, 2130969344, 2130969346, 2130969347, 2130969348 };
  /**
   * Its last four ids, 2130968964, 2130968973, 2130969352 and 2130969379, also appear in
   * AppCompatTextView, but at positions 14, 16, 19 and 20 there rather than 12 to 15 here.
   */
  public static final int[] TextAppearance = new int[] {
    16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 
    16843107, 16843108, 16843692, 16844165, 2130968964, 2130968973, 2130969352, 
    2130969379 };
  public static final int[] TextInputLayout = new int[] {
    16842906, 16843088, 2130968693, 2130968694, 2130968695, 2130968696, 2130968697, 
    2130968698, 2130968699, 2130968700, 2130968701, 2130968871, 2130968872, 2130968873, 
    2130968874, 2130968875, 2130968876, 2130968923, 2130968924, 2130968925, 
    2130968926, 2130968927, 2130968931, 2130968932, 2130968933, 2130969003, 
    2130969004, 2130969005, 2130969006, 2130969010, 2130969011, 2130969012, 
    2130969013, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 
    2130969239, 2130969242, 2130969265, 2130969266, 2130969267, 2130969268 };
  /**
   * 16842804 at position 0 is also the first entry of AppCompatTextHelper, AppCompatTextView and
   * Chip.
   */
  public static final int[] ThemeEnforcement = new int[] {
    16842804, 2130968928, 2130968929 };
  public static final int[] TitlePageIndicator = new int[] {
    16842901, 16842904, 16842964, 2130968782, 2130968975, 2130968976, 2130968977, 
    2130968978, 2130968979, 2130968980, 2130969075, 2130969231, 2130969232, 2130969405, 
    2130969416 };
  /**
   * Ids 2130968834 through 2130968839 sit at positions 5 to 10 here but at positions 2 to 7 in
   * ActionBar.
   */
  public static final int[] Toolbar = new int[] {
    16842927, 16843072, 2130968708, 2130968791, 2130968792, 2130968834, 2130968835, 
    2130968836, 2130968837, 2130968838, 2130968839, 2130969102, 2130969103, 
    2130969121, 2130969124, 2130969163, 2130969164, 2130969189, 2130969298, 
    2130969299, 2130969300, 2130969392, 2130969399, 2130969400, 2130969401, 
    2130969402, 2130969403, 2130969404, 2130969406, 2130969407 };
  /**
   * Three ids, read by TouchListView_dragndrop_background, TouchListView_expand_view and
   * TouchListView_grabber at positions 0, 1 and 2.
   */
  public static final int[] TouchListView = new int[] {
    2130968894, 2130968935, 2130968989 };
  public static final int[] View = new int[] {
    16842752, 16842970, 2130969177, 2130969178, 2130969381 };
  /**
   * 2130968669 and 2130968670 at positions 1 and 2 are also adjacent in FloatingActionButton and
   * MaterialButton, at other positions.
   */
  public static final int[] ViewBackgroundHelper = new int[] {
    16842964, 2130968669, 2130968670 };
  public static final int[] ViewPagerIndicator = new int[] {
    2130969437 };
  public static final int[] ViewStubCompat = new int[] {
    16842960, 16842994, 16842995 };
  /**
   * Holds only 16842964, read at position 0, like actionBarSelectable, bottomBar, topBar,
   * tabIndicator and several other single-entry arrays below. Every lower-case array from here to
   * the end uses only ids of the 1684... size.
   */
  public static final int[] actionBarLayout = new int[] {
    16842964 };
  public static final int[] actionBarSelectable = new int[] {
    16842964 };
  /**
   * Matches alertDialogTitle, friendsInviteHeader, friendsInviteText, infoText, messageCharCounter
   * and all four notifyPopup arrays id for id. For example, position 2 reads 16842904 in each of
   * them.
   */
  public static final int[] actionBarTitle = new int[] {
    16842901, 16842903, 16842904 };
  public static final int[] alertDialogTitle = new int[] {
    16842901, 16842903, 16842904 };
  public static final int[] attachmentBackground = new int[] {
    16842964 };
  public static final int[] backgroundImage = new int[] {
    16842964 };
  public static final int[] bottomBar = new int[] {
    16842964 };
  public static final int[] button = new int[] {
    16842901, 16842903, 16842904, 16842927, 16842964, 16842970, 16842981 };
  public static final int[] checkBox = new int[] {
    16842904, 16842927, 16842970, 16842981, 16843015 };
  public static final int[] chooserListItemText = new int[] {
    16842904 };
  public static final int[] contentDivider = new int[] {
    16842964 };
  /**
   * Six consecutive ids, 16842964 through 16842969. The same run makes up all of
   * conversationListNewMessage and headerBar. It starts at position 3 in
   * conversationListFriendsText and conversationListNewMessageText but at position 2 in
   * friendsListItemMsisdn and friendsListItemName.
   */
  public static final int[] conversationListFriends = new int[] {
    16842964, 16842965, 16842966, 16842967, 16842968, 16842969 };
  public static final int[] conversationListFriendsText = new int[] {
    16842901, 16842903, 16842904, 16842964, 16842965, 16842966, 16842967, 16842968, 
    16842969, 16843119 };
  public static final int[] conversationListItemDate = new int[] {
    16842903, 16842904 };
  public static final int[] conversationListItemDraft = new int[] {
    16842903, 16842904 };
  public static final int[] conversationListItemName = new int[] {
    16842903, 16842904 };
  public static final int[] conversationListItemSnippet = new int[] {
    16842903, 16842904 };
  public static final int[] conversationListItemUnread = new int[] {
    16842901, 16842904, 16842964 };
  public static final int[] conversationListNewMessage = new int[] {
    16842964, 16842965, 16842966, 16842967, 16842968, 16842969 };
  public static final int[] conversationListNewMessageText = new int[] {
    16842901, 16842903, 16842904, 16842964, 16842965, 16842966, 16842967, 16842968, 
    16842969, 16843119 };
  public static final int[] dialogHeader = new int[] {
    16842901, 16842903, 16842904, 16842964, 16842966 };
  public static final int[] friendsIndicator = new int[] {
    16842964 };
  public static final int[] friendsInviteButton = new int[] {
    16842964 };
  public static final int[] friendsInviteHeader = new int[] {
    16842901, 16842903, 16842904 };
  public static final int[] friendsInviteText = new int[] {
    16842901, 16842903, 16842904 };
  public static final int[] friendsListButton = new int[] {
    16842964 };
  public static final int[] friendsListInfo = new int[] {
    16842964 };
  public static final int[] friendsListInfoFrameText = new int[] {
    16842903, 16842904 };
  /**
   * Same nine ids, in the same order, as friendsListItemName, so any index valid in one picks the
   * same id in the other.
   */
  public static final int[] friendsListItemMsisdn = new int[] {
    16842903, 16842904, 16842964, 16842965, 16842966, 16842967, 16842968, 16842969, 
    16843119 };
  public static final int[] friendsListItemName = new int[] {
    16842903, 16842904, 16842964, 16842965, 16842966, 16842967, 16842968, 16842969, 
    16843119 };
  public static final int[] headerBar = new int[] {
    16842964, 16842965, 16842966, 16842967, 16842968, 16842969 };
  public static final int[] imageButton = new int[] {
    16842927, 16842964, 16842970, 16842981 };
  public static final int[] infoText = new int[] {
    16842901, 16842903, 16842904 };
  public static final int[] inviteFriendsBackgroundStyle = new int[] {
    16842964 };
  public static final int[] listView = new int[] {
    16843003, 16843049 };
  public static final int[] messageCharCounter = new int[] {
    16842901, 16842903, 16842904 };
  public static final int[] messageEditor = new int[] {
    16842903, 16842904, 16842906, 16842964 };
  public static final int[] messageListGroupHeader = new int[] {
    16842903, 16842904, 16842927, 16842964, 16843105 };
  public static final int[] messageListItemIncomingText = new int[] {
    16842904 };
  public static final int[] messageListItemNumbersText = new int[] {
    16842904 };
  public static final int[] messageListItemText = new int[] {
    16842904 };
  public static final int[] messageRoutingButton = new int[] {
    16842964 };
  /**
   * Opens with the seven ids of button in the same order and adds 16842999 and 16843001 at
   * positions 7 and 8. Positions 0 to 6 therefore agree across both arrays.
   */
  public static final int[] messageSendButton = new int[] {
    16842901, 16842903, 16842904, 16842927, 16842964, 16842970, 16842981, 16842999, 
    16843001 };
  public static final int[] notifyPopupDate = new int[] {
    16842901, 16842903, 16842904 };
  public static final int[] notifyPopupName = new int[] {
    16842901, 16842903, 16842904 };
  public static final int[] notifyPopupText = new int[] {
    16842901, 16842903, 16842904 };
  public static final int[] notifyPopupUnread = new int[] {
    16842901, 16842903, 16842904 };
  /**
   * Matches recipientsToText entry for entry, four ids ending with 16842964 at position 3.
   */
  public static final int[] preferenceListItem = new int[] {
    16842901, 16842903, 16842904, 16842964 };
  public static final int[] recipientsAddButton = new int[] {
    16842964, 16843033 };
  /**
   * Matches the four conversationListItem arrays Date, Draft, Name and Snippet, and
   * friendsListInfoFrameText: 16842903 at position 0 and 16842904 at position 1.
   */
  public static final int[] recipientsEditor = new int[] {
    16842903, 16842904 };
  /**
   * 16843126 is also position 0 of PopupWindow, and 16843437 is also position 1 of
   * ListPopupWindow.
   */
  public static final int[] recipientsEditorPopUp = new int[] {
    16843126, 16843437 };
  public static final int[] recipientsToText = new int[] {
    16842901, 16842903, 16842904, 16842964 };
  public static final int[] tabIndicator = new int[] {
    16842964 };
  public static final int[] titleIndicator = new int[] {
    16842904, 16842964 };
  public static final int[] topBar = new int[] {
    16842964 };
  /**
   * Its first three ids match actionBarTitle, so positions 0 to 2 agree between the two arrays,
   * while positions 3 and 4 exist only here.
   */
  public static final int[] windowTitle = new int[] {
    16842901, 16842903, 16842904, 16843091, 16843099 };
  public static final int[] windowTitleBackground = new int[] {
    16842964 };
  /**
   * Index constants from here on are positions in the array named by their prefix, not attribute
   * ids. Each set counts up from 0 in steps of one, and each value must stay below its array's
   * length. ActionsContentView_actions_layout is 0, the slot for 2130968623.
   */
  public static final int ActionsContentView_actions_layout = 0;
  public static final int ActionsContentView_actions_spacing = 1;
  public static final int ActionsContentView_content_layout = 2;
  public static final int ActionsContentView_effect_actions = 3;
  public static final int ActionsContentView_effect_content = 4;
  public static final int ActionsContentView_effects = 5;
  public static final int ActionsContentView_effects_interpolator = 6;
  public static final int ActionsContentView_fade_max_value = 7;
  public static final int ActionsContentView_fade_type = 8;
  public static final int ActionsContentView_fling_duration = 9;
  public static final int ActionsContentView_shadow_drawable = 10;
  public static final int ActionsContentView_shadow_width = 11;
  public static final int ActionsContentView_spacing = 12;
  public static final int ActionsContentView_spacing_type = 13;
  public static final int ActionsContentView_swiping_edge_width = 14;
  public static final int ActionsContentView_swiping_enabled = 15;
  /**
   * 16 is the last valid position of the 17-entry ActionsContentView array, the slot for
   * 2130969317. A value of 17 would run past its end.
   */
  public static final int ActionsContentView_swiping_type = 16;
  /**
   * Position 0 of CountryChooserView reads 2130968736, and CountryChooserView_country at 1 reads
   * 2130968877.
   */
  public static final int CountryChooserView_changeable = 0;
  public static final int CountryChooserView_country = 1;
  /**
   * Pairs with 2130968737, while InputMask_mask at 1 pairs with 2130969105. Swapping the two array
   * entries without swapping these constants would make each read the other's attribute.
   */
  public static final int InputMask_char_representation = 0;
  public static final int InputMask_mask = 1;
  /**
   * TouchListView positions 0 to 2 map to 2130968894, 2130968935 and 2130968989. 2, held by
   * TouchListView_grabber, is the last valid index of the three-entry array.
   */
  public static final int TouchListView_dragndrop_background = 0;
  public static final int TouchListView_expand_view = 1;
  public static final int TouchListView_grabber = 2;

  /**
   * Private, so code outside the class cannot create an instance.
   */
  private R$styleable() {}
}
