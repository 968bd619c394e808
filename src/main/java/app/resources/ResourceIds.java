/*
 * Holds fixed integer data for reading styled attributes: int constants that act as positions, and
 * int arrays that list attribute ids. A caller passes one of the arrays to the attribute lookup,
 * then reads each returned value with an index constant whose value is a position in that same
 * array. Nothing here is computed or changed at runtime, since every member is a static final
 * field and the class cannot be instantiated. Correctness rests on pairing each index with the
 * right array, and that pairing is not recorded anywhere in this class.
 */
package app.resources;

/**
 * Attribute id arrays used to read styled attributes, together with the
 * index constants that point into them.
 */
public final class ResourceIds {
    /**
     * Each index constant is a zero-based offset into one of the arrays below, not an attribute
     * id. Values repeat freely (attrA and attrH are both 3, attrJ and attrL2 are both 0), because
     * two indexes only collide when they are used against the same array.
     */
    public static final int attrA = 3;

    /**
     * attrA0 and attrA1 share the value 4, so against the same array they read the same slot; in
     * styleableLowA, for example, slot 4 holds 2130968835.
     */
    public static final int attrA0 = 4;

    public static final int attrA1 = 4;

    public static final int attrA2 = 3;

    public static final int attrB = 4;

    public static final int attrB0 = 5;

    public static final int attrB1 = 5;

    public static final int attrB2 = 4;

    public static final int attrC = 5;

    public static final int attrC1 = 6;

    public static final int attrC2 = 5;

    public static final int attrD = 6;

    public static final int attrD1 = 7;

    public static final int attrE = 7;

    public static final int attrE1 = 8;

    public static final int attrF1 = 9;

    public static final int attrG1 = 10;

    public static final int attrH = 3;

    public static final int attrH1 = 11;

    public static final int attrI1 = 12;

    /**
     * Index 0 selects the first entry. That entry exists in every array here except styleableLowD,
     * which is empty.
     */
    public static final int attrJ = 0;

    public static final int attrJ1 = 13;

    public static final int attrK = 2;

    public static final int attrK1 = 14;

    public static final int attrL = 3;

    public static final int attrL1 = 15;

    public static final int attrL2 = 0;

    public static final int attrM = 4;

    public static final int attrM0 = 0;

    /**
     * Index 18 needs an array of at least 19 entries. styleableLowA, with 29 entries, qualifies.
     * styleableLowV, with 12 entries, does not, so used there this index would point past the last
     * requested attribute.
     */
    public static final int attrM1 = 18;

    public static final int attrM2 = 1;

    public static final int attrN = 5;

    public static final int attrN0 = 1;

    public static final int attrN1 = 19;

    public static final int attrN2 = 2;

    public static final int attrO = 6;

    public static final int attrO2 = 3;

    public static final int attrP = 7;

    public static final int attrP0 = 1;

    public static final int attrP2 = 4;

    public static final int attrQ = 8;

    public static final int attrQ0 = 2;

    public static final int attrQ2 = 5;

    public static final int attrR = 9;

    public static final int attrR0 = 3;

    public static final int attrR1 = 0;

    public static final int attrR2 = 6;

    public static final int attrS = 10;

    public static final int attrS0 = 6;

    public static final int attrS2 = 7;

    public static final int attrT = 11;

    public static final int attrT0 = 7;

    public static final int attrT2 = 8;

    public static final int attrU = 12;

    public static final int attrU0 = 8;

    public static final int attrU1 = 0;

    public static final int attrU2 = 9;

    public static final int attrV = 13;

    public static final int attrV0 = 9;

    public static final int attrV2 = 10;

    public static final int attrW = 14;

    public static final int attrW0 = 10;

    public static final int attrW1 = 0;

    public static final int attrW2 = 12;

    public static final int attrX = 15;

    public static final int attrX0 = 11;

    public static final int attrX1 = 1;

    public static final int attrX2 = 14;

    public static final int attrY = 16;

    public static final int attrY0 = 12;

    public static final int attrZ = 17;

    public static final int attrZ0 = 13;

    /**
     * The attrLow…0 series climbs from 18 up to 39, so it only fits the larger arrays:
     * styleableLowA, styleableLowT, styleableI, styleableO0, styleableV1, styleableS1b,
     * styleableZ1, styleableY2, styleableD3 and styleableLowS, depending on how far the series
     * reaches.
     */
    public static final int attrLowA0 = 18;

    public static final int attrLowA1 = 14;

    public static final int attrLowA3 = 0;

    public static final int attrLowB0 = 19;

    public static final int attrLowB1 = 17;

    public static final int attrLowB3 = 1;

    public static final int attrLowC0 = 20;

    public static final int attrLowC1 = 18;

    public static final int attrLowC3 = 2;

    public static final int attrLowD0 = 21;

    public static final int attrLowE0 = 22;

    public static final int attrLowE1 = 0;

    public static final int attrLowF0 = 23;

    public static final int attrLowG0 = 24;

    public static final int attrLowG1 = 0;

    public static final int attrLowH0 = 25;

    public static final int attrLowH1 = 1;

    public static final int attrLowI0 = 26;

    public static final int attrLowI2 = 0;

    public static final int attrLowJ0 = 27;

    public static final int attrLowK0 = 28;

    public static final int attrLowL0 = 29;

    public static final int attrLowL1 = 0;

    public static final int attrLowL2 = 0;

    public static final int attrLowM0 = 30;

    public static final int attrLowM1 = 1;

    public static final int attrLowM2 = 1;

    public static final int attrN3 = 0;

    public static final int attrLowN0 = 31;

    public static final int attrLowN1 = 2;

    public static final int attrLowN2 = 2;

    public static final int attrO3 = 1;

    public static final int attrLowO0 = 32;

    public static final int attrLowO2 = 3;

    public static final int attrLowP0 = 33;

    public static final int attrLowP2 = 4;

    public static final int attrLowQ0 = 34;

    public static final int attrLowQ2 = 5;

    public static final int attrLowR0 = 35;

    public static final int attrLowR2 = 6;

    public static final int attrLowS0 = 37;

    public static final int attrLowS2 = 7;

    public static final int attrLowT0 = 38;

    public static final int attrLowT2 = 8;

    /**
     * 39 is the largest index constant in the class. It needs at least 40 entries, which
     * styleableI has exactly, so against that array it reads the final slot (2130969380).
     */
    public static final int attrLowU0 = 39;

    public static final int attrLowU2 = 9;

    /**
     * From here the values fall back to the range 0 to 3, which fits short arrays. For example, 3
     * is the last valid slot of a four-entry array such as styleableLowL or styleableT1.
     */
    public static final int attrLowW0 = 0;

    public static final int attrLowW1 = 0;

    public static final int attrX3 = 0;

    public static final int attrLowX0 = 1;

    public static final int attrLowX1 = 1;

    public static final int attrLowX2 = 0;

    public static final int attrY3 = 1;

    public static final int attrLowY0 = 2;

    public static final int attrLowY1 = 2;

    public static final int attrLowY2 = 1;

    public static final int attrZ3 = 2;

    public static final int attrLowZ0 = 3;

    public static final int attrLowZ1 = 3;

    public static final int attrLowZ2 = 2;

    /**
     * The id arrays start here. An id's position within its array is the index used to read its
     * value back, so inserting an id anywhere but the end shifts every later position, and the
     * constants that point at them must shift too. This array has 29 entries (valid indexes 0 to
     * 28) listed in ascending order.
     */
    public static final int[] styleableLowA = new int[] {
        2130968660, 2130968667, 2130968668, 2130968834, 2130968835, 2130968836, 2130968837, 2130968838, 2130968839, 2130968878, 
        2130968889, 2130968890, 2130968917, 2130969002, 2130969008, 2130969014, 2130969015, 2130969017, 2130969030, 2130969046, 
        2130969102, 2130969165, 2130969189, 2130969200, 2130969201, 2130969298, 2130969301, 2130969392, 2130969408
    };

    /**
     * Only index 0 is valid in a one-entry array. styleableR1 and styleableH0 also begin with
     * 16842931, so index 0 reads that same id through any of the three arrays.
     */
    public static final int[] styleableLowB = new int[] {
        16842931
    };

    /**
     * styleableG also begins with 16843071, so index 0 names the same id in both arrays.
     */
    public static final int[] styleableLowC = new int[] {
        16843071
    };

    /**
     * This array has zero length. Passing it requests no attributes, and no index constant, not
     * even 0, falls inside it.
     */
    public static final int[] styleableLowD = new int[0];

    /**
     * The same id can sit at different positions in different arrays. 2130969002 is at index 3
     * here but at index 13 in styleableLowA, because here 2130968790 is the only entry before it
     * after the first two, while styleableLowA has eleven.
     */
    public static final int[] styleableLowE = new int[] {
        2130968660, 2130968667, 2130968790, 2130969002, 2130969301, 2130969408
    };

    public static final int[] styleableLowF = new int[] {
        2130968934, 2130969032
    };

    public static final int[] styleableLowG = new int[] {
        16842994, 2130968709, 2130968710, 2130969082, 2130969085, 2130969162, 2130969248, 2130969250
    };

    /**
     * The contents match styleableE2b entry for entry, but the two fields are separate array
     * objects. An index valid for one is valid for the other, while a reference comparison between
     * them is false.
     */
    public static final int[] styleableLowH = new int[] {
        16843036, 16843156, 16843157, 16843158, 16843532, 16843533
    };

    /**
     * 16843161 sits at index 1 here but at index 0 in styleableLowJ and styleableF2b. An index
     * written for one of these arrays therefore cannot be reused on another to read that id.
     */
    public static final int[] styleableLowI = new int[] {
        16842960, 16843161
    };

    public static final int[] styleableLowJ = new int[] {
        16843161, 16843849, 16843850, 16843851
    };

    public static final int[] styleableLowK = new int[] {
        16842964, 16843919, 16844096, 2130968917, 2130968936, 2130969072, 2130969073
    };

    public static final int[] styleableLowL = new int[] {
        2130969270, 2130969271, 2130969273, 2130969274
    };

    public static final int[] styleableLowM = new int[] {
        2130969070, 2130969071
    };

    public static final int[] styleableLowP = new int[] {
        16843033, 2130969263, 2130969389, 2130969391
    };

    public static final int[] styleableLowQ = new int[] {
        16843074, 2130969386, 2130969387, 2130969388
    };

    public static final int[] styleableLowR = new int[] {
        16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667
    };

    /**
     * This array has 21 entries (indexes 0 to 20). Its first id, 16842804, is also the first entry
     * of styleableLowR, styleableI and styleableZ2.
     */
    public static final int[] styleableLowS = new int[] {
        16842804, 2130968650, 2130968651, 2130968652, 2130968653, 2130968654, 2130968896, 2130968897, 2130968898, 2130968899, 
        2130968901, 2130968902, 2130968903, 2130968904, 2130968960, 2130968964, 2130968973, 2130969055, 2130969074, 2130969352, 
        2130969379
    };

    /**
     * This is the longest array, at 127 entries (indexes 0 to 126), so every index constant in the
     * class, up to the maximum of 39, falls inside it.
     */
    public static final int[] styleableLowT = new int[] {
        16842839, 16842926, 2130968577, 2130968578, 2130968580, 2130968582, 2130968583, 2130968584, 2130968586, 2130968587, 
        2130968588, 2130968589, 2130968591, 2130968592, 2130968593, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 
        2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 
        2130968610, 2130968611, 2130968612, 2130968613, 2130968625, 2130968626, 2130968627, 2130968630, 2130968631, 2130968649, 
        2130968687, 2130968702, 2130968703, 2130968704, 2130968705, 2130968706, 2130968713, 2130968714, 2130968748, 2130968755, 
        2130968796, 2130968797, 2130968798, 2130968799, 2130968800, 2130968801, 2130968802, 2130968815, 2130968816, 2130968822, 
        2130968847, 2130968882, 2130968885, 2130968886, 2130968891, 2130968893, 2130968906, 2130968907, 2130968910, 2130968911, 
        2130968912, 2130969014, 2130969029, 2130969077, 2130969078, 2130969079, 2130969080, 2130969086, 2130969087, 2130969088, 
        2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 2130969180, 2130969181, 2130969182, 2130969188, 
        2130969190, 2130969204, 2130969205, 2130969206, 2130969207, 2130969221, 2130969228, 2130969229, 2130969230, 2130969260, 
        2130969261, 2130969320, 2130969363, 2130969364, 2130969365, 2130969366, 2130969368, 2130969369, 2130969370, 2130969371, 
        2130969375, 2130969376, 2130969410, 2130969411, 2130969412, 2130969413, 2130969435, 2130969438, 2130969439, 2130969440, 
        2130969442, 2130969443, 2130969444, 2130969445, 2130969446, 2130969447, 2130969448
    };

    /**
     * styleableLowU, styleableLowV and styleableLowW all begin with 2130968669. The same id is at
     * index 1 in styleableO0 and styleableF3 and at index 5 in styleableV1.
     */
    public static final int[] styleableLowU = new int[] {
        2130968669, 2130968917, 2130968946, 2130968947, 2130968948, 2130968949, 2130968950, 2130969009
    };

    public static final int[] styleableLowV = new int[] {
        2130968669, 2130968917, 2130969040, 2130969042, 2130969044, 2130969045, 2130969047, 2130969050, 2130969051, 2130969052, 
        2130969054, 2130969124
    };

    public static final int[] styleableLowW = new int[] {
        2130968669, 2130968679, 2130968680, 2130968681, 2130968683, 2130968684, 2130968685, 2130969239, 2130969242
    };

    public static final int[] styleableF = new int[] {
        2130968634
    };

    public static final int[] styleableG = new int[] {
        16843071, 16843072, 2130968726, 2130968727, 2130968728, 2130968730, 2130968731, 2130968732, 2130968840, 2130968841, 
        2130968842, 2130968843, 2130968844
    };

    /**
     * This array holds 40 entries, so its valid indexes run from 0 to 39. Index 39 reads
     * 2130969380, and index 35 reads 2130969239.
     */
    public static final int[] styleableI = new int[] {
        16842804, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968751, 2130968752, 2130968754, 2130968756, 
        2130968757, 2130968758, 2130968760, 2130968761, 2130968762, 2130968763, 2130968764, 2130968765, 2130968766, 2130968771, 
        2130968772, 2130968773, 2130968775, 2130968783, 2130968784, 2130968785, 2130968786, 2130968787, 2130968788, 2130968789, 
        2130968930, 2130969007, 2130969018, 2130969022, 2130969214, 2130969239, 2130969242, 2130969246, 2130969377, 2130969380
    };

    public static final int[] styleableLowV0 = new int[] {
        2130968750, 2130968767, 2130968768, 2130968769, 2130969251, 2130969252
    };

    public static final int[] styleableC0 = new int[] {
        2130968793, 2130968794, 2130968845, 2130968937, 2130968938, 2130968939, 2130968940, 2130968941, 2130968942, 2130968943, 
        2130969216, 2130969218, 2130969276, 2130969392, 2130969393, 2130969409
    };

    public static final int[] styleableD0 = new int[] {
        2130969065, 2130969066
    };

    public static final int[] styleableE0 = new int[] {
        16843173, 16843551, 2130968635
    };

    public static final int[] styleableF0 = new int[] {
        16843015, 2130968707, 2130968715, 2130968716
    };

    public static final int[] styleableG0 = new int[] {
        2130969053, 2130969275
    };

    public static final int[] styleableH0 = new int[] {
        16842931, 2130969062, 2130969063, 2130969064, 2130969067, 2130969068, 2130969069
    };

    public static final int[] styleableI0 = new int[] {
        2130968691, 2130968692
    };

    public static final int[] styleableJ0 = new int[] {
        2130968641, 2130968642, 2130968671, 2130968795, 2130968900, 2130968987, 2130969258, 2130969382
    };

    public static final int[] styleableK0 = new int[] {
        2130968917, 2130968944, 2130969007, 2130969246, 2130969249
    };

    public static final int[] styleableL0 = new int[] {
        2130968677, 2130968678
    };

    /**
     * This array has 19 entries, so index 18 is its last slot and reads 2130969431. Any constant
     * of 19 or more points past its end.
     */
    public static final int[] styleableO0 = new int[] {
        2130968661, 2130968669, 2130968670, 2130968686, 2130968888, 2130968895, 2130968917, 2130968930, 2130968951, 2130968952, 
        2130969007, 2130969016, 2130969122, 2130969195, 2130969214, 2130969239, 2130969242, 2130969246, 2130969431
    };

    /**
     * Its single id, 2130968677, is also index 0 of styleableL0, so index 0 reads the same id from
     * either array.
     */
    public static final int[] styleableD1 = new int[] {
        2130968677
    };

    public static final int[] styleableF1 = new int[] {
        2130969048, 2130969076
    };

    public static final int[] styleableI1 = new int[] {
        2130968965, 2130968966, 2130968967, 2130968968, 2130968969, 2130968970, 2130968971
    };

    public static final int[] styleableJ1 = new int[] {
        16844082, 16844083, 16844095, 16844143, 16844144, 2130968963, 2130968972, 2130968973, 2130968974, 2130969420
    };

    public static final int[] styleableK1 = new int[] {
        16843017, 16843264, 2130968981
    };

    public static final int[] styleableO1 = new int[] {
        16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 
        16844050, 16844051
    };

    public static final int[] styleableP1 = new int[] {
        16843173, 16844052
    };

    public static final int[] styleableQ1 = new int[] {
        16842927, 16842948, 16843046, 16843047, 16843048, 2130968890, 2130968892, 2130969123, 2130969245
    };

    public static final int[] styleableR1 = new int[] {
        16842931, 16842996, 16842997, 16843137
    };

    public static final int[] styleableS1 = new int[] {
        16843436, 16843437
    };

    public static final int[] styleableT1 = new int[] {
        2130968662, 2130968663, 2130968664, 2130968665
    };

    public static final int[] styleableU1 = new int[] {
        2130969106, 2130969107, 2130969108, 2130969109, 2130969110
    };

    public static final int[] styleableV1 = new int[] {
        16843191, 16843192, 16843193, 16843194, 16843237, 2130968669, 2130968670, 2130968865, 2130968917, 2130969017, 
        2130969019, 2130969020, 2130969021, 2130969023, 2130969024, 2130969214, 2130969239, 2130969242, 2130969278, 2130969279
    };

    /**
     * This array holds two entries, so only indexes 0 and 1 fall inside it. Its second id,
     * 2130969252, is also the last entry of styleableLowV0, at index 5 there.
     */
    public static final int[] styleableO1b = new int[] {
        2130968749, 2130969252
    };

    public static final int[] styleableP1b = new int[] {
        16843237, 2130968729, 2130968751, 2130968753, 2130969214, 2130969239, 2130969242, 2130969272, 2130969278, 2130969279
    };

    /**
     * styleableQ1b, styleableT1b and styleableH2b each hold only 2130969432. They are distinct
     * objects with equal contents, so only index 0 applies to any of them.
     */
    public static final int[] styleableQ1b = new int[] {
        2130969432
    };

    /**
     * This array has 51 entries, five full rows of ten plus 2130969378 at index 50. Every index
     * constant in the class fits inside it.
     */
    public static final int[] styleableS1b = new int[] {
        16842801, 2130968691, 2130968692, 2130968759, 2130968770, 2130968774, 2130968796, 2130968802, 2130968804, 2130968805, 
        2130968806, 2130968810, 2130968811, 2130968815, 2130968816, 2130968817, 2130968819, 2130968820, 2130968821, 2130968912, 
        2130968945, 2130968962, 2130969111, 2130969112, 2130969113, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118, 
        2130969166, 2130969217, 2130969240, 2130969241, 2130969243, 2130969253, 2130969345, 2130969353, 2130969354, 2130969355, 
        2130969356, 2130969357, 2130969358, 2130969359, 2130969360, 2130969361, 2130969362, 2130969367, 2130969372, 2130969373, 
        2130969378
    };

    public static final int[] styleableT1b = new int[] {
        2130969432
    };

    /**
     * This pair of ids appears at indexes 0 and 1 here but at 35 and 36 in styleableI. The same
     * two ids also end styleableV1b's neighbour styleableY2's middle run at indexes 38 and 39.
     */
    public static final int[] styleableV1b = new int[] {
        2130969239, 2130969242
    };

    public static final int[] styleableY1 = new int[] {
        16842766, 16842960, 16843156, 16843230, 16843231, 16843232
    };

    public static final int[] styleableZ1 = new int[] {
        16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 
        16843236, 16843237, 16843375, 2130968594, 2130968614, 2130968616, 2130968636, 2130968832, 2130969023, 2130969024, 
        2130969174, 2130969244, 2130969414
    };

    public static final int[] styleableA2 = new int[] {
        16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969194, 2130969280
    };

    public static final int[] styleableB2 = new int[] {
        16842964, 16842973, 16843039, 2130968917, 2130969001, 2130969040, 2130969041, 2130969043, 2130969044, 2130969045, 
        2130969049, 2130969052, 2130969124
    };

    public static final int[] styleableC2 = new int[] {
        16843126, 16843465, 2130969175
    };

    public static final int[] styleableD2 = new int[] {
        2130969269
    };

    public static final int[] styleableE2 = new int[] {
        2130969176, 2130969179
    };

    public static final int[] styleableF2 = new int[] {
        16842948, 16842993, 2130968955, 2130968956, 2130968957, 2130968958, 2130968959, 2130969061, 2130969213, 2130969257, 
        2130969264
    };

    public static final int[] styleableG2 = new int[] {
        2130969033
    };

    public static final int[] styleableH2 = new int[] {
        2130968682
    };

    public static final int[] styleableJ2 = new int[] {
        16842970, 16843039, 16843296, 16843364, 2130968783, 2130968829, 2130968879, 2130968988, 2130969025, 2130969060, 
        2130969202, 2130969203, 2130969219, 2130969220, 2130969281, 2130969302, 2130969436
    };

    public static final int[] styleableK2 = new int[] {
        2130968860, 2130968861, 2130968862, 2130968863, 2130968864, 2130968866, 2130968867, 2130968868, 2130968869, 2130968870
    };

    public static final int[] styleableV2 = new int[] {
        2130969253, 2130969254
    };

    public static final int[] styleableW2 = new int[] {
        16843039, 2130968615, 2130968638, 2130968666, 2130968917, 2130969120
    };

    public static final int[] styleableD2b = new int[] {
        16842930, 16843126, 16843131, 16843362, 2130969189
    };

    /**
     * The contents are identical to styleableLowH, so the indexes line up one for one between the
     * two arrays.
     */
    public static final int[] styleableE2b = new int[] {
        16843036, 16843156, 16843157, 16843158, 16843532, 16843533
    };

    /**
     * In this single-entry array, 16843161 sits at index 0. In styleableLowI the same id is at
     * index 1.
     */
    public static final int[] styleableF2b = new int[] {
        16843161
    };

    public static final int[] styleableG2b = new int[] {
        16843044, 16843045, 16843074, 2130969247, 2130969262, 2130969318, 2130969319, 2130969321, 2130969383, 2130969384, 
        2130969385, 2130969417, 2130969418, 2130969419
    };

    public static final int[] styleableH2b = new int[] {
        2130969432
    };

    public static final int[] styleableI2 = new int[] {
        16842754, 16842994, 16843087
    };

    /**
     * This array has 25 entries, so index 24 is the last valid slot and reads 2130969348.
     */
    public static final int[] styleableJ2b = new int[] {
        2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 
        2130969332, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 
        2130969343, 2130969344, 2130969346, 2130969347, 2130969348
    };

    /**
     * This array has 16 entries. Its last four ids (2130968964, 2130968973, 2130969352,
     * 2130969379) also close styleableLowS, at indexes 15, 16, 19 and 20 there.
     */
    public static final int[] styleableK2b = new int[] {
        16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 
        16843692, 16844165, 2130968964, 2130968973, 2130969352, 2130969379
    };

    /**
     * This array has 44 entries. At indexes 38 and 39 it repeats 2130969239 and 2130969242, so an
     * index for that pair depends on which array is passed.
     */
    public static final int[] styleableY2 = new int[] {
        16842906, 16843088, 2130968693, 2130968694, 2130968695, 2130968696, 2130968697, 2130968698, 2130968699, 2130968700, 
        2130968701, 2130968871, 2130968872, 2130968873, 2130968874, 2130968875, 2130968876, 2130968923, 2130968924, 2130968925, 
        2130968926, 2130968927, 2130968931, 2130968932, 2130968933, 2130969003, 2130969004, 2130969005, 2130969006, 2130969010, 
        2130969011, 2130969012, 2130969013, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969239, 2130969242, 
        2130969265, 2130969266, 2130969267, 2130969268
    };

    public static final int[] styleableZ2 = new int[] {
        16842804, 2130968928, 2130968929
    };

    /**
     * This array has 30 entries (indexes 0 to 29). Index 18 reads 2130969298 here, the same id
     * that styleableLowA holds at index 25.
     */
    public static final int[] styleableD3 = new int[] {
        16842927, 16843072, 2130968708, 2130968791, 2130968792, 2130968834, 2130968835, 2130968836, 2130968837, 2130968838, 
        2130968839, 2130969102, 2130969103, 2130969121, 2130969124, 2130969163, 2130969164, 2130969189, 2130969298, 2130969299, 
        2130969300, 2130969392, 2130969399, 2130969400, 2130969401, 2130969402, 2130969403, 2130969404, 2130969406, 2130969407
    };

    public static final int[] styleableE3 = new int[] {
        16842752, 16842970, 2130969177, 2130969178, 2130969381
    };

    public static final int[] styleableF3 = new int[] {
        16842964, 2130968669, 2130968670
    };

    /**
     * This three-entry array accepts only indexes 0 to 2. Its first id, 16842960, also appears in
     * styleableLowI, styleableY1 and styleableZ1, at index 0 or 2 there.
     */
    public static final int[] styleableG3 = new int[] {
        16842960, 16842994, 16842995
    };

    /**
     * The constructor is private, so no instance can be made. All access goes through the static
     * fields.
     */
    private ResourceIds() {}
}
