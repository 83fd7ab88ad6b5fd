/*
 * Holds integer resource ids for view attributes, grouped into fixed arrays, along with named int
 * positions into those arrays. The class has no methods and no state that changes. A caller reads
 * an id with an expression such as attrSetK[someSlot], pairing an array with a position constant
 * chosen for it. Nothing in the code ties a constant to a particular array, so a position only has
 * meaning beside the array it goes with. Within each array the ids run in ascending order, so
 * values below about 17 million come before values above 2.1 billion.
 */
package app.ids;

/**
 * The class is declared abstract and has only static members, so it is used through the class name
 * and new ResourceIds() does not compile. Each int field is a compile-time constant, and Java
 * copies such constants into the bytecode of every class that reads them. After changing one of
 * those values, every class that uses it must be recompiled, or it keeps the old number. The
 * arrays are not compile-time constants and are read at run time.
 */
public abstract class ResourceIds {
    /** Indices into the attribute arrays below. */
    public static final int slotA = 5;
    /**
     * Position values repeat across names. For example, 5 is used by slotA, slotA3, slotF1,
     * slotG2, slotN, slotQ0, slotU2, slotLowerB0 and slotLowerK3. Two constants with the same
     * value can therefore pick different ids depending on which array they index, so check which
     * array a constant is meant for before reusing or changing it.
     */
    public static final int slotA0 = 30;
    /**
     * The suffix-1 constants from slotA1 to slotQ1 count up by one in letter order, from 0 to 16.
     * An index of 16 needs an array of at least 17 entries; a shorter array throws
     * ArrayIndexOutOfBoundsException at the read.
     */
    public static final int slotA1 = 0;
    /**
     * The suffix-3 constants from slotA3 to slotZ3 rise by one per letter, from 5 to 30. For
     * example, slotM3 is 5 plus 12 letters after A, which gives 17. None of the uppercase suffix-3
     * names takes 0 to 4.
     */
    public static final int slotA3 = 5;
    /**
     * slotA4, slotB4 and slotC4 (59, 60 and 61) are the highest positions named here. They are
     * only in range for arrays with at least 60, 61 and 62 entries, which below means only
     * attrSetR (125 entries) and attrSetU3 (62 entries).
     */
    public static final int slotA4 = 59;
    public static final int slotB = 6;
    public static final int slotB0 = 31;
    public static final int slotB1 = 1;
    /**
     * Suffix-2 values restart rather than run on. slotB2 to slotK2 cover 0 to 9, then slotP2 to
     * slotW2 cover 0 to 7 again, so slotC2 and slotQ2 are both 1.
     */
    public static final int slotB2 = 0;
    public static final int slotB3 = 6;
    public static final int slotB4 = 60;
    public static final int slotC = 7;
    public static final int slotC0 = 32;
    public static final int slotC1 = 2;
    public static final int slotC2 = 1;
    public static final int slotC3 = 7;
    public static final int slotC4 = 61;
    public static final int slotD = 8;
    public static final int slotD0 = 33;
    public static final int slotD1 = 3;
    public static final int slotD2 = 2;
    public static final int slotD3 = 8;
    public static final int slotE = 9;
    public static final int slotE0 = 34;
    public static final int slotE1 = 4;
    public static final int slotE2 = 3;
    public static final int slotE3 = 9;
    /**
     * slotE4 to slotG4 start their suffix-4 run at 0, while slotLowerA4 onward start at 31. A
     * shared suffix therefore does not mean a shared range.
     */
    public static final int slotE4 = 0;
    public static final int slotF = 10;
    public static final int slotF0 = 35;
    public static final int slotF1 = 5;
    public static final int slotF2 = 4;
    public static final int slotF3 = 10;
    public static final int slotF4 = 1;
    public static final int slotG = 11;
    public static final int slotG0 = 36;
    public static final int slotG1 = 6;
    public static final int slotG2 = 5;
    public static final int slotG3 = 11;
    public static final int slotG4 = 2;
    public static final int slotH0 = 38;
    public static final int slotH1 = 7;
    public static final int slotH2 = 6;
    public static final int slotH3 = 12;
    /**
     * The bare-letter constants form two runs. slotA to slotG cover 5 to 11, and slotI to slotT
     * cover 0 to 11, so slotG and slotT both hold 11.
     */
    public static final int slotI = 0;
    public static final int slotI0 = 39;
    public static final int slotI1 = 8;
    public static final int slotI2 = 7;
    public static final int slotI3 = 13;
    public static final int slotJ = 1;
    public static final int slotJ0 = 40;
    public static final int slotJ1 = 9;
    public static final int slotJ2 = 8;
    public static final int slotJ3 = 14;
    public static final int slotK = 2;
    public static final int slotK1 = 10;
    public static final int slotK2 = 9;
    public static final int slotK3 = 15;
    public static final int slotL = 3;
    /**
     * slotL0 to slotR0 count from 0 to 6, overlapping the slotLower...0 run further down, which
     * starts at 4. For example, slotP0 and slotLowerA0 are both 4.
     */
    public static final int slotL0 = 0;
    public static final int slotL1 = 11;
    public static final int slotL3 = 16;
    public static final int slotM = 4;
    public static final int slotM0 = 1;
    public static final int slotM1 = 12;
    public static final int slotM3 = 17;
    public static final int slotN = 5;
    public static final int slotN0 = 2;
    public static final int slotN1 = 13;
    public static final int slotN3 = 18;
    public static final int slotO = 6;
    public static final int slotO0 = 3;
    public static final int slotO1 = 14;
    public static final int slotO3 = 19;
    public static final int slotP = 7;
    public static final int slotP0 = 4;
    public static final int slotP1 = 15;
    public static final int slotP2 = 0;
    public static final int slotP3 = 20;
    public static final int slotQ = 8;
    public static final int slotQ0 = 5;
    public static final int slotQ1 = 16;
    public static final int slotQ2 = 1;
    public static final int slotQ3 = 21;
    public static final int slotR = 9;
    public static final int slotR0 = 6;
    public static final int slotR1 = 19;
    public static final int slotR2 = 2;
    public static final int slotR3 = 22;
    public static final int slotS = 10;
    public static final int slotS1 = 20;
    public static final int slotS2 = 3;
    public static final int slotS3 = 23;
    public static final int slotT = 11;
    public static final int slotT2 = 4;
    public static final int slotT3 = 24;
    public static final int slotU2 = 5;
    public static final int slotU3 = 25;
    public static final int slotV2 = 6;
    public static final int slotV3 = 26;
    public static final int slotW2 = 7;
    public static final int slotW3 = 27;
    /**
     * slotX holds 0, as do slotI, slotL0 and slotV, while slotY and slotZ continue with 2 and 3.
     */
    public static final int slotX = 0;
    public static final int slotX3 = 28;
    public static final int slotY = 2;
    /**
     * slotY1 and slotZ1 (0 and 1) start a fresh suffix-1 pair instead of continuing slotA1 to
     * slotQ1.
     */
    public static final int slotY1 = 0;
    public static final int slotY3 = 29;
    public static final int slotZ = 3;
    public static final int slotZ1 = 1;
    public static final int slotZ3 = 30;
    /**
     * slotLowerA0 to slotLowerZ0 run from 4 to 29 with no break, so each value is the letter's
     * place in the alphabet (counting A as 0) plus 4. For example, slotLowerM0 is 12 plus 4, which
     * gives 16.
     */
    public static final int slotLowerA0 = 4;
    /**
     * slotLowerA4 to slotLowerU4 count from 31 to 51, one per letter. slotLowerV4 to slotLowerZ4
     * then take 54 to 58, and slotA4 to slotC4 carry on with 59 to 61.
     */
    public static final int slotLowerA4 = 31;
    public static final int slotLowerB0 = 5;
    /**
     * The lowercase suffix-1 and suffix-2 constants form short runs that restart at 0, such as
     * slotLowerB1 and slotLowerC1 or slotLowerM1 to slotLowerO1. None is above 2, so each is in
     * range for any array of at least three entries.
     */
    public static final int slotLowerB1 = 0;
    public static final int slotLowerB2 = 0;
    public static final int slotLowerB4 = 32;
    public static final int slotLowerC0 = 6;
    public static final int slotLowerC1 = 1;
    public static final int slotLowerC2 = 1;
    public static final int slotLowerC4 = 33;
    public static final int slotLowerD0 = 7;
    public static final int slotLowerD4 = 34;
    public static final int slotLowerE0 = 8;
    public static final int slotLowerE2 = 0;
    public static final int slotLowerE4 = 35;
    public static final int slotLowerF0 = 9;
    public static final int slotLowerF1 = 0;
    public static final int slotLowerF2 = 1;
    /**
     * slotLowerF3 to slotLowerP3 rise from 0 to 10. A second run from slotLowerV3 to slotLowerZ3
     * covers 0 to 4, so slotLowerF3, slotLowerT3 and slotLowerV3 are all 0.
     */
    public static final int slotLowerF3 = 0;
    public static final int slotLowerF4 = 36;
    public static final int slotLowerG0 = 10;
    public static final int slotLowerG3 = 1;
    public static final int slotLowerG4 = 37;
    public static final int slotLowerH0 = 11;
    public static final int slotLowerH1 = 0;
    public static final int slotLowerH2 = 0;
    public static final int slotLowerH3 = 2;
    public static final int slotLowerH4 = 38;
    public static final int slotLowerI0 = 12;
    public static final int slotLowerI1 = 1;
    public static final int slotLowerI2 = 1;
    public static final int slotLowerI3 = 3;
    public static final int slotLowerI4 = 39;
    public static final int slotLowerJ0 = 13;
    public static final int slotLowerJ3 = 4;
    public static final int slotLowerJ4 = 40;
    public static final int slotLowerK0 = 14;
    public static final int slotLowerK2 = 0;
    public static final int slotLowerK3 = 5;
    public static final int slotLowerK4 = 41;
    public static final int slotLowerL0 = 15;
    public static final int slotLowerL2 = 1;
    public static final int slotLowerL3 = 6;
    public static final int slotLowerL4 = 42;
    public static final int slotLowerM0 = 16;
    public static final int slotLowerM1 = 0;
    public static final int slotLowerM2 = 2;
    public static final int slotLowerM3 = 7;
    public static final int slotLowerM4 = 43;
    public static final int slotLowerN0 = 17;
    public static final int slotLowerN1 = 1;
    public static final int slotLowerN3 = 8;
    public static final int slotLowerN4 = 44;
    public static final int slotLowerO0 = 18;
    public static final int slotLowerO1 = 2;
    public static final int slotLowerO3 = 9;
    public static final int slotLowerO4 = 45;
    public static final int slotLowerP0 = 19;
    public static final int slotLowerP3 = 10;
    public static final int slotLowerP4 = 46;
    public static final int slotLowerQ0 = 20;
    public static final int slotLowerQ3 = 12;
    public static final int slotLowerQ4 = 47;
    public static final int slotLowerR0 = 21;
    public static final int slotLowerR3 = 14;
    public static final int slotLowerR4 = 48;
    public static final int slotLowerS0 = 22;
    public static final int slotLowerS4 = 49;
    public static final int slotLowerT0 = 23;
    public static final int slotLowerT3 = 0;
    public static final int slotLowerT4 = 50;
    public static final int slotLowerU0 = 24;
    public static final int slotLowerU4 = 51;
    /**
     * slotV, slotW, slotX2, slotY2 and slotZ2 make a run from 0 to 4 that sits among the lowercase
     * names. Constants are not grouped by array in this file, so find a series by its name rather
     * than by where it sits.
     */
    public static final int slotV = 0;
    public static final int slotLowerV0 = 25;
    public static final int slotLowerV3 = 0;
    public static final int slotLowerV4 = 54;
    public static final int slotW = 1;
    public static final int slotLowerW0 = 26;
    public static final int slotLowerW3 = 1;
    public static final int slotLowerW4 = 55;
    public static final int slotX2 = 2;
    public static final int slotLowerX0 = 27;
    public static final int slotLowerX3 = 2;
    public static final int slotLowerX4 = 56;
    public static final int slotY2 = 3;
    public static final int slotLowerY0 = 28;
    public static final int slotLowerY1 = 0;
    public static final int slotLowerY2 = 0;
    public static final int slotLowerY3 = 3;
    public static final int slotLowerY4 = 57;
    public static final int slotZ2 = 4;
    public static final int slotLowerZ0 = 29;
    public static final int slotLowerZ3 = 4;
    public static final int slotLowerZ4 = 58;

    /** Attribute resource id arrays. */
    public static final int[] attrSetA = {
            2130968630,
            2130968637,
            2130968638,
            2130968772,
            2130968773,
            2130968774,
            2130968775,
            2130968776,
            2130968777,
            2130968806,
            2130968818,
            2130968819,
            2130968839,
            2130968902,
            2130968908,
            2130968914,
            2130968915,
            2130968918,
            2130968930,
            2130968946,
            2130969003,
            2130969037,
            2130969066,
            2130969073,
            2130969074,
            2130969152,
            2130969155,
            2130969237,
            2130969247,
    };
    /**
     * A single-entry array like this one accepts only index 0. Its value is also the first entry
     * of attrSetX0 and attrSetT1, so one id sits at position 0 in three arrays.
     */
    public static final int[] attrSetB = {
            16842931,
    };
    public static final int[] attrSetC = {
            16843071,
    };
    /**
     * This array is empty, so its length is 0 and every index, 0 included, throws
     * ArrayIndexOutOfBoundsException. Code can only take its length or loop over it, and such a
     * loop runs zero times.
     */
    public static final int[] attrSetD = {};
    /**
     * Five of these six ids also appear in attrSetA, but at other positions. For example,
     * 2130968902 is index 3 here and index 13 in attrSetA, and 2130969247 is index 5 here and
     * index 28 in attrSetA, which has 29 entries in total.
     */
    public static final int[] attrSetE = {
            2130968630,
            2130968637,
            2130968742,
            2130968902,
            2130969155,
            2130969247,
    };
    public static final int[] attrSetF = {
            2130968858,
            2130968933,
    };
    /**
     * One lower-range id is followed by seven higher-range ids, so the higher ids start at index
     * 1.
     */
    public static final int[] attrSetG = {
            16842994,
            2130968680,
            2130968681,
            2130968991,
            2130968992,
            2130969034,
            2130969116,
            2130969118,
    };
    /**
     * This array has the same six ids in the same order as attrSetY2, but it is a separate array
     * object. Writing an element of one leaves the other unchanged.
     */
    public static final int[] attrSetH = {
            16843036,
            16843156,
            16843157,
            16843158,
            16843532,
            16843533,
    };
    /**
     * The second id here, 16843161, is also the first entry of attrSetJ and the only entry of
     * attrSetZ2Upper. The same id is therefore index 1 here and index 0 in those two arrays.
     */
    public static final int[] attrSetI = {
            16842960,
            16843161,
    };
    public static final int[] attrSetJ = {
            16843161,
            16843849,
            16843850,
            16843851,
    };
    /**
     * 2130968839 is index 3 here, after the three lower-range ids. The same value is index 12 in
     * attrSetA and index 1 in attrSetT, which shows why a position constant must be read against
     * its own array.
     */
    public static final int[] attrSetK = {
            16842964,
            16843919,
            16844096,
            2130968839,
            2130968859,
            2130968983,
            2130968984,
            2130969145,
    };
    public static final int[] attrSetL = {
            2130969139,
            2130969140,
            2130969142,
            2130969143,
    };
    public static final int[] attrSetM = {
            2130968981,
            2130968982,
    };
    public static final int[] attrSetN = {
            16843033,
            2130969131,
            2130969235,
            2130969236,
    };
    public static final int[] attrSetO = {
            16843074,
            2130969232,
            2130969233,
            2130969234,
    };
    /**
     * This array holds only lower-range ids. attrSetP1 and attrSetT1 are likewise lower-range
     * only, while arrays such as attrSetL and attrSetM hold only higher-range ids.
     */
    public static final int[] attrSetP = {
            16842804,
            16843117,
            16843118,
            16843119,
            16843120,
            16843666,
            16843667,
    };
    /**
     * The last four ids of attrSetE3 also appear here, at indices 15, 16, 19 and 20, while in
     * attrSetE3 they fill indices 12 to 15.
     */
    public static final int[] attrSetQ = {
            16842804,
            2130968625,
            2130968626,
            2130968627,
            2130968628,
            2130968629,
            2130968824,
            2130968825,
            2130968826,
            2130968827,
            2130968829,
            2130968830,
            2130968831,
            2130968832,
            2130968882,
            2130968885,
            2130968893,
            2130968966,
            2130968985,
            2130969190,
            2130969218,
    };
    /**
     * This is the longest array, with 125 entries and valid indices 0 to 124. Two lower-range ids
     * come first, so the first higher-range id, 2130968576, is at index 2.
     */
    public static final int[] attrSetR = {
            16842839,
            16842926,
            2130968576,
            2130968577,
            2130968578,
            2130968579,
            2130968580,
            2130968581,
            2130968582,
            2130968583,
            2130968584,
            2130968585,
            2130968586,
            2130968587,
            2130968588,
            2130968590,
            2130968591,
            2130968592,
            2130968593,
            2130968594,
            2130968595,
            2130968596,
            2130968597,
            2130968598,
            2130968599,
            2130968600,
            2130968601,
            2130968602,
            2130968603,
            2130968604,
            2130968605,
            2130968606,
            2130968610,
            2130968611,
            2130968612,
            2130968613,
            2130968614,
            2130968624,
            2130968657,
            2130968673,
            2130968674,
            2130968675,
            2130968676,
            2130968677,
            2130968683,
            2130968684,
            2130968706,
            2130968713,
            2130968748,
            2130968749,
            2130968750,
            2130968751,
            2130968752,
            2130968753,
            2130968754,
            2130968761,
            2130968762,
            2130968769,
            2130968785,
            2130968815,
            2130968816,
            2130968817,
            2130968820,
            2130968822,
            2130968834,
            2130968835,
            2130968836,
            2130968837,
            2130968838,
            2130968914,
            2130968929,
            2130968987,
            2130968988,
            2130968989,
            2130968990,
            2130968993,
            2130968994,
            2130968995,
            2130968996,
            2130968997,
            2130968998,
            2130968999,
            2130969000,
            2130969001,
            2130969050,
            2130969051,
            2130969052,
            2130969065,
            2130969067,
            2130969077,
            2130969079,
            2130969080,
            2130969081,
            2130969095,
            2130969101,
            2130969102,
            2130969103,
            2130969128,
            2130969129,
            2130969162,
            2130969201,
            2130969203,
            2130969204,
            2130969205,
            2130969207,
            2130969208,
            2130969209,
            2130969210,
            2130969213,
            2130969214,
            2130969250,
            2130969251,
            2130969252,
            2130969253,
            2130969283,
            2130969285,
            2130969286,
            2130969287,
            2130969288,
            2130969289,
            2130969290,
            2130969291,
            2130969292,
            2130969293,
            2130969294,
    };
    public static final int[] attrSetS = {
            2130968631,
            2130968641,
            2130968643,
            2130968916,
            2130969028,
            2130969040,
            2130969282,
    };
    /**
     * The last three ids here (indices 8 to 10) are the whole of attrSetR1, where they sit at
     * indices 0 to 2.
     */
    public static final int[] attrSetT = {
            2130968639,
            2130968839,
            2130968869,
            2130968870,
            2130968871,
            2130968872,
            2130968873,
            2130968909,
            2130969044,
            2130969046,
            2130969047,
    };
    public static final int[] attrSetU = {
            2130968639,
            2130968839,
            2130968938,
            2130968941,
            2130968943,
            2130968944,
            2130968947,
            2130968959,
            2130968960,
            2130968961,
            2130968965,
            2130969032,
    };
    public static final int[] attrSetUpperH = {
            16843840,
            2130968639,
            2130968647,
            2130968648,
            2130968649,
            2130968650,
            2130968651,
            2130968653,
            2130968654,
            2130968655,
            2130968897,
            2130969107,
            2130969110,
    };
    /**
     * This array has one entry, so only index 0 is valid.
     */
    public static final int[] attrSetUpperU = {
            2130968616,
    };
    public static final int[] attrSetUpperV = {
            16843071,
            16843072,
            2130968694,
            2130968695,
            2130968696,
            2130968698,
            2130968699,
            2130968700,
            2130968778,
            2130968779,
            2130968780,
            2130968781,
            2130968782,
    };
    /**
     * This array has 41 entries. The first six are lower-range, so index 6 holds the first
     * higher-range id, 2130968709.
     */
    public static final int[] attrSetUpperW = {
            16842804,
            16842904,
            16842923,
            16843039,
            16843087,
            16843237,
            2130968709,
            2130968710,
            2130968711,
            2130968712,
            2130968714,
            2130968715,
            2130968716,
            2130968718,
            2130968719,
            2130968720,
            2130968721,
            2130968722,
            2130968723,
            2130968724,
            2130968729,
            2130968730,
            2130968731,
            2130968733,
            2130968735,
            2130968736,
            2130968737,
            2130968738,
            2130968739,
            2130968740,
            2130968741,
            2130968850,
            2130968907,
            2130968919,
            2130968923,
            2130969084,
            2130969107,
            2130969110,
            2130969114,
            2130969215,
            2130969219,
    };
    public static final int[] attrSetK0 = {
            2130968708,
            2130968725,
            2130968726,
            2130968727,
            2130969104,
            2130969119,
            2130969120,
    };
    public static final int[] attrSetS0 = {
            2130968745,
            2130968746,
            2130968784,
            2130968860,
            2130968861,
            2130968862,
            2130968863,
            2130968864,
            2130968865,
            2130968866,
            2130969030,
            2130969088,
            2130969090,
            2130969146,
            2130969237,
            2130969238,
            2130969249,
    };
    public static final int[] attrSetT0 = {
            2130968976,
            2130968977,
    };
    /**
     * The first id here is also the first entry of attrSetQ1, and both arrays then continue with
     * different values.
     */
    public static final int[] attrSetU0 = {
            16843173,
            16843551,
            2130968617,
    };
    public static final int[] attrSetV0 = {
            16843015,
            2130968678,
            2130968685,
            2130968686,
    };
    public static final int[] attrSetW0 = {
            2130968962,
            2130969144,
    };
    public static final int[] attrSetX0 = {
            16842931,
            2130968973,
            2130968974,
            2130968975,
            2130968978,
            2130968979,
            2130968980,
    };
    public static final int[] attrSetY0 = {
            2130968622,
            2130968623,
            2130968644,
            2130968747,
            2130968828,
            2130968896,
            2130969127,
            2130969222,
    };
    public static final int[] attrSetZ0 = {
            2130968839,
            2130968867,
            2130968907,
            2130969114,
            2130969117,
    };
    /**
     * attrSetE1 holds only this array's first id, so index 0 gives the same value in both arrays,
     * while index 1 exists only here.
     */
    public static final int[] attrSetLowerA1 = {
            2130968645,
            2130968646,
    };
    public static final int[] attrSetD1 = {
            16842766,
            2130968639,
            2130968640,
            2130968656,
            2130968839,
            2130968850,
            2130968874,
            2130968875,
            2130968907,
            2130968917,
            2130969029,
            2130969072,
            2130969084,
            2130969107,
            2130969110,
            2130969114,
            2130969275,
    };
    public static final int[] attrSetE1 = {
            2130968645,
    };
    public static final int[] attrSetG1 = {
            2130968955,
            2130968986,
    };
    /**
     * These six ids are consecutive, so for this array the value equals 2130968886 plus the index.
     * For example, index 3 holds 2130968889. Inserting an entry would break that relation for
     * every later position.
     */
    public static final int[] attrSetJ1 = {
            2130968886,
            2130968887,
            2130968888,
            2130968889,
            2130968890,
            2130968891,
    };
    public static final int[] attrSetK1 = {
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130968884,
            2130968892,
            2130968893,
            2130968894,
            2130969266,
    };
    public static final int[] attrSetL1 = {
            16843017,
            16843264,
            2130968895,
    };
    /**
     * This array has 12 entries, all lower-range. Index 11 holds 16844051.
     */
    public static final int[] attrSetP1 = {
            16843165,
            16843166,
            16843169,
            16843170,
            16843171,
            16843172,
            16843265,
            16843275,
            16844048,
            16844049,
            16844050,
            16844051,
    };
    public static final int[] attrSetQ1 = {
            16843173,
            16844052,
    };
    public static final int[] attrSetR1 = {
            2130969044,
            2130969046,
            2130969047,
    };
    public static final int[] attrSetS1 = {
            16842927,
            16842948,
            16843046,
            16843047,
            16843048,
            2130968819,
            2130968821,
            2130969031,
            2130969113,
    };
    public static final int[] attrSetT1 = {
            16842931,
            16842996,
            16842997,
            16843137,
    };
    public static final int[] attrSetU1 = {
            16843436,
            16843437,
    };
    /**
     * These four ids are consecutive (2130968632 plus the index), as are the five in attrSetW1
     * below (2130969006 plus the index).
     */
    public static final int[] attrSetV1 = {
            2130968632,
            2130968633,
            2130968634,
            2130968635,
    };
    public static final int[] attrSetW1 = {
            2130969006,
            2130969007,
            2130969008,
            2130969009,
            2130969010,
    };
    /**
     * This single id also appears in attrSetZ2, at index 2.
     */
    public static final int[] attrSetX1 = {
            16843296,
    };
    public static final int[] attrSetZ1 = {
            16842964,
            16843191,
            16843192,
            16843193,
            16843194,
            16843237,
            2130968639,
            2130968640,
            2130968792,
            2130968839,
            2130968918,
            2130968920,
            2130968921,
            2130968922,
            2130968924,
            2130968925,
            2130969084,
            2130969107,
            2130969110,
            2130969147,
            2130969148,
    };
    public static final int[] attrSetT1Upper = {
            2130968707,
            2130969104,
            2130969120,
    };
    public static final int[] attrSetU1Upper = {
            16843277,
            2130968807,
            2130968808,
            2130968809,
            2130968810,
            2130969078,
            2130969295,
            2130969296,
            2130969297,
    };
    /**
     * The first four ids, 16843191 to 16843194, match indices 1 to 4 of attrSetZ1.
     */
    public static final int[] attrSetV1Upper = {
            16843191,
            16843192,
            16843193,
            16843194,
            2130968939,
            2130968948,
            2130968949,
            2130968956,
            2130968957,
            2130968961,
    };
    public static final int[] attrSetW1Upper = {
            16843237,
            2130968697,
            2130968709,
            2130968711,
            2130969084,
            2130969107,
            2130969110,
            2130969141,
            2130969147,
            2130969148,
    };
    /**
     * This array holds the same two ids as attrSetA2, as a separate object. attrSetB3 holds only
     * its second id.
     */
    public static final int[] attrSetX1Upper = {
            2130968685,
            2130969276,
    };
    public static final int[] attrSetA2 = {
            2130968685,
            2130969276,
    };
    /**
     * The pair 2130969107 and 2130969110 appears in many arrays, including attrSetUpperH,
     * attrSetUpperW, attrSetD1, attrSetZ1 and attrSetU3. attrSetL2 is this pair followed by
     * 2130969147 and 2130969148.
     */
    public static final int[] attrSetD2 = {
            2130969107,
            2130969110,
    };
    public static final int[] attrSetG2 = {
            16844159,
            2130968985,
    };
    /**
     * This array is attrSetG2 with 16842804 placed in front, so each shared id sits one index
     * later. For example, 2130968985 is index 1 in attrSetG2 and index 2 here.
     */
    public static final int[] attrSetJ2 = {
            16842804,
            16844159,
            2130968985,
    };
    public static final int[] attrSetN2 = {
            16842766,
            16842960,
            16843156,
            16843230,
            16843231,
            16843232,
    };
    /**
     * This array has 23 entries: 13 lower-range ids at indices 0 to 12, then 10 higher-range ids
     * at 13 to 22.
     */
    public static final int[] attrSetO2 = {
            16842754,
            16842766,
            16842960,
            16843014,
            16843156,
            16843230,
            16843231,
            16843233,
            16843234,
            16843235,
            16843236,
            16843237,
            16843375,
            2130968589,
            2130968607,
            2130968609,
            2130968618,
            2130968771,
            2130968924,
            2130968925,
            2130969041,
            2130969112,
            2130969255,
    };
    public static final int[] attrSetP2 = {
            16842926,
            16843052,
            16843053,
            16843054,
            16843055,
            16843056,
            16843057,
            2130969071,
            2130969149,
    };
    public static final int[] attrSetQ2 = {
            16842964,
            16842973,
            16843039,
            2130968839,
            2130968901,
            2130968938,
            2130968940,
            2130968942,
            2130968943,
            2130968944,
            2130968945,
            2130968948,
            2130968949,
            2130968950,
            2130968951,
            2130968952,
            2130968953,
            2130968954,
            2130968958,
            2130968961,
            2130969032,
    };
    public static final int[] attrSetR2 = {
            16843126,
            16843465,
            2130969042,
    };
    public static final int[] attrSetS2 = {
            2130969138,
    };
    public static final int[] attrSetT2 = {
            2130969281,
    };
    public static final int[] attrSetU2 = {
            2130969043,
            2130969049,
    };
    public static final int[] attrSetV2 = {
            16842948,
            16842987,
            16842993,
            2130968876,
            2130968877,
            2130968878,
            2130968879,
            2130968880,
            2130968972,
            2130969083,
            2130969126,
            2130969132,
    };
    public static final int[] attrSetW2 = {
            2130968935,
    };
    public static final int[] attrSetX2 = {
            2130968652,
    };
    public static final int[] attrSetZ2 = {
            16842970,
            16843039,
            16843296,
            16843364,
            2130968735,
            2130968770,
            2130968814,
            2130968898,
            2130968926,
            2130968971,
            2130969075,
            2130969076,
            2130969092,
            2130969093,
            2130969150,
            2130969159,
            2130969284,
    };
    public static final int[] attrSetUpperA2 = {
            2130968787,
            2130968788,
            2130968789,
            2130968790,
            2130968791,
            2130968793,
            2130968794,
            2130968795,
            2130968796,
            2130968797,
    };
    public static final int[] attrSetL2 = {
            2130969107,
            2130969110,
            2130969147,
            2130969148,
    };
    public static final int[] attrSetM2 = {
            16842766,
            16842788,
            16843078,
            16843486,
            16843487,
            2130968899,
            2130968900,
            2130968963,
            2130968964,
            2130969223,
            2130969224,
            2130969225,
            2130969229,
            2130969230,
            2130969231,
            2130969258,
            2130969259,
            2130969260,
            2130969261,
    };
    public static final int[] attrSetN2Upper = {
            2130969122,
            2130969123,
            2130969124,
    };
    public static final int[] attrSetO2Upper = {
            16843039,
            2130968608,
            2130968620,
            2130968636,
            2130968639,
            2130968640,
            2130968839,
            2130969026,
    };
    public static final int[] attrSetX2Upper = {
            16842930,
            16843126,
            16843131,
            16843362,
            2130969066,
    };
    /**
     * This array has the same contents as attrSetH, and the two are separate arrays.
     */
    public static final int[] attrSetY2 = {
            16843036,
            16843156,
            16843157,
            16843158,
            16843532,
            16843533,
    };
    public static final int[] attrSetZ2Upper = {
            16843161,
    };
    public static final int[] attrSetA3 = {
            16843044,
            16843045,
            16843074,
            2130969115,
            2130969130,
            2130969160,
            2130969161,
            2130969163,
            2130969226,
            2130969227,
            2130969228,
            2130969257,
            2130969262,
            2130969263,
    };
    public static final int[] attrSetB3 = {
            2130969276,
    };
    public static final int[] attrSetC3 = {
            16842754,
            16842994,
            16843087,
    };
    /**
     * This array has 25 entries. For indices 0 to 21 the value is 2130969164 plus the index. Index
     * 22 then holds 2130969187, so the relation does not hold from there to index 24.
     */
    public static final int[] attrSetD3 = {
            2130969164,
            2130969165,
            2130969166,
            2130969167,
            2130969168,
            2130969169,
            2130969170,
            2130969171,
            2130969172,
            2130969173,
            2130969174,
            2130969175,
            2130969176,
            2130969177,
            2130969178,
            2130969179,
            2130969180,
            2130969181,
            2130969182,
            2130969183,
            2130969184,
            2130969185,
            2130969187,
            2130969188,
            2130969189,
    };
    /**
     * This array has 16 entries: 12 lower-range ids, then four higher-range ids at indices 12 to
     * 15 that also occur in attrSetQ.
     */
    public static final int[] attrSetE3 = {
            16842901,
            16842902,
            16842903,
            16842904,
            16842906,
            16842907,
            16843105,
            16843106,
            16843107,
            16843108,
            16843692,
            16844165,
            2130968885,
            2130968893,
            2130969190,
            2130969218,
    };
    public static final int[] attrSetS3 = {
            2130969216,
    };
    /**
     * This array has 62 entries, so its highest index is 61, equal to slotC4, the largest position
     * constant here. Three lower-range ids lead, and 2130969107 and 2130969110 sit at indices 52
     * and 53.
     */
    public static final int[] attrSetU3 = {
            16842766,
            16842906,
            16843088,
            2130968662,
            2130968663,
            2130968664,
            2130968665,
            2130968666,
            2130968667,
            2130968668,
            2130968669,
            2130968670,
            2130968671,
            2130968672,
            2130968800,
            2130968801,
            2130968802,
            2130968803,
            2130968804,
            2130968805,
            2130968842,
            2130968843,
            2130968844,
            2130968845,
            2130968846,
            2130968847,
            2130968851,
            2130968852,
            2130968853,
            2130968854,
            2130968855,
            2130968856,
            2130968857,
            2130968903,
            2130968904,
            2130968905,
            2130968906,
            2130968910,
            2130968911,
            2130968912,
            2130968913,
            2130969055,
            2130969056,
            2130969057,
            2130969058,
            2130969059,
            2130969061,
            2130969062,
            2130969063,
            2130969068,
            2130969069,
            2130969070,
            2130969107,
            2130969110,
            2130969133,
            2130969134,
            2130969135,
            2130969136,
            2130969137,
            2130969156,
            2130969157,
            2130969158,
    };
    public static final int[] attrSetD4 = {
            16842804,
            2130968848,
            2130968849,
    };
    /**
     * This array has 30 entries, with two lower-range ids at indices 0 and 1. Indices 22 to 29 run
     * from 2130969237 to 2130969246, skipping 2130969238.
     */
    public static final int[] attrSetH4 = {
            16842927,
            16843072,
            2130968679,
            2130968743,
            2130968744,
            2130968772,
            2130968773,
            2130968774,
            2130968775,
            2130968776,
            2130968777,
            2130969003,
            2130969004,
            2130969027,
            2130969032,
            2130969035,
            2130969036,
            2130969066,
            2130969152,
            2130969153,
            2130969154,
            2130969237,
            2130969239,
            2130969240,
            2130969241,
            2130969242,
            2130969243,
            2130969244,
            2130969245,
            2130969246,
    };
    public static final int[] attrSetI4 = {
            16842804,
            16842965,
            16842998,
            16843071,
            16843072,
            16843087,
            2130968639,
    };
    public static final int[] attrSetJ4 = {
            16842752,
            16842970,
            2130969045,
            2130969048,
            2130969220,
    };
    public static final int[] attrSetK4 = {
            16842964,
            2130968639,
            2130968640,
    };
    /**
     * This array holds one lower-range id, so only index 0 is valid.
     */
    public static final int[] attrSetL4 = {
            16842948,
    };
    /**
     * This array has three lower-range ids, so indices 0 to 2 are valid. Its first id, 16842960,
     * is also the first entry of attrSetI.
     */
    public static final int[] attrSetM4 = {
            16842960,
            16842994,
            16842995,
    };

}
