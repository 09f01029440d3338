/*
 * Static per-bucket lookups from a drawable name to an id, grouped into classes by bucket number.
 * Every method here ignores its name and returns 0, whatever the input, null included, because the
 * parameter is never read. Bucket 68 belongs to none of these classes.
 */
package unnamed;

// Every drawable name of this pack hashes to bucket 68, so no name lies in these buckets: 0 (not found).
final class IconShard0 {
    /**
     * All ten lookups in this class return 0 for every name.
     */
    static int bucket0(String name) { return 0; }
    static int bucket1(String name) { return 0; }
    static int bucket7(String name) { return 0; }
    static int bucket31(String name) { return 0; }
    static int bucket43(String name) { return 0; }
    static int bucket55(String name) { return 0; }
    static int bucket67(String name) { return 0; }
    static int bucket91(String name) { return 0; }
    static int bucket111(String name) { return 0; }
    static int bucket123(String name) { return 0; }
}
/**
 * Nine buckets, each answering 0 without reading the name.
 */
final class IconShard2 {
    static int bucket2(String name) { return 0; }
    static int bucket8(String name) { return 0; }
    static int bucket10(String name) { return 0; }
    static int bucket18(String name) { return 0; }
    static int bucket41(String name) { return 0; }
    static int bucket53(String name) { return 0; }
    static int bucket65(String name) { return 0; }
    static int bucket78(String name) { return 0; }
    static int bucket121(String name) { return 0; }
}
/**
 * Ten buckets; none can return a non-zero id.
 */
final class IconShard3 {
    static int bucket3(String name) { return 0; }
    static int bucket9(String name) { return 0; }
    static int bucket11(String name) { return 0; }
    static int bucket16(String name) { return 0; }
    static int bucket28(String name) { return 0; }
    static int bucket51(String name) { return 0; }
    static int bucket63(String name) { return 0; }
    static int bucket76(String name) { return 0; }
    static int bucket88(String name) { return 0; }
    static int bucket108(String name) { return 0; }
}
/**
 * Ten buckets that return 0 for any input.
 */
final class IconShard4 {
    static int bucket4(String name) { return 0; }
    static int bucket14(String name) { return 0; }
    static int bucket26(String name) { return 0; }
    static int bucket38(String name) { return 0; }
    static int bucket61(String name) { return 0; }
    static int bucket74(String name) { return 0; }
    static int bucket86(String name) { return 0; }
    static int bucket98(String name) { return 0; }
    static int bucket106(String name) { return 0; }
    static int bucket118(String name) { return 0; }
}
/**
 * Ten buckets, each a constant 0.
 */
final class IconShard5 {
    static int bucket5(String name) { return 0; }
    static int bucket12(String name) { return 0; }
    static int bucket24(String name) { return 0; }
    static int bucket36(String name) { return 0; }
    static int bucket48(String name) { return 0; }
    static int bucket72(String name) { return 0; }
    static int bucket84(String name) { return 0; }
    static int bucket96(String name) { return 0; }
    static int bucket104(String name) { return 0; }
    static int bucket116(String name) { return 0; }
}
/**
 * Ten buckets returning 0; a null name is not dereferenced.
 */
final class IconShard6 {
    static int bucket6(String name) { return 0; }
    static int bucket21(String name) { return 0; }
    static int bucket33(String name) { return 0; }
    static int bucket45(String name) { return 0; }
    static int bucket57(String name) { return 0; }
    static int bucket81(String name) { return 0; }
    static int bucket93(String name) { return 0; }
    static int bucket101(String name) { return 0; }
    static int bucket113(String name) { return 0; }
    static int bucket125(String name) { return 0; }
}
/**
 * Ten buckets, all answering 0.
 */
final class IconShard13 {
    static int bucket13(String name) { return 0; }
    static int bucket25(String name) { return 0; }
    static int bucket37(String name) { return 0; }
    static int bucket49(String name) { return 0; }
    static int bucket60(String name) { return 0; }
    static int bucket73(String name) { return 0; }
    static int bucket85(String name) { return 0; }
    static int bucket97(String name) { return 0; }
    static int bucket105(String name) { return 0; }
    static int bucket117(String name) { return 0; }
}
/**
 * Ten buckets that never yield an id.
 */
final class IconShard15 {
    static int bucket15(String name) { return 0; }
    static int bucket27(String name) { return 0; }
    static int bucket39(String name) { return 0; }
    static int bucket50(String name) { return 0; }
    static int bucket62(String name) { return 0; }
    static int bucket75(String name) { return 0; }
    static int bucket87(String name) { return 0; }
    static int bucket99(String name) { return 0; }
    static int bucket107(String name) { return 0; }
    static int bucket119(String name) { return 0; }
}
/**
 * Nine buckets, each returning 0 for any name.
 */
final class IconShard17 {
    static int bucket17(String name) { return 0; }
    static int bucket29(String name) { return 0; }
    static int bucket40(String name) { return 0; }
    static int bucket52(String name) { return 0; }
    static int bucket64(String name) { return 0; }
    static int bucket77(String name) { return 0; }
    static int bucket89(String name) { return 0; }
    static int bucket109(String name) { return 0; }
    static int bucket120(String name) { return 0; }
}
/**
 * Nine buckets, all constant 0.
 */
final class IconShard19 {
    static int bucket19(String name) { return 0; }
    static int bucket30(String name) { return 0; }
    static int bucket42(String name) { return 0; }
    static int bucket54(String name) { return 0; }
    static int bucket66(String name) { return 0; }
    static int bucket79(String name) { return 0; }
    static int bucket90(String name) { return 0; }
    static int bucket110(String name) { return 0; }
    static int bucket122(String name) { return 0; }
}
/**
 * Ten buckets returning 0; bucket 68 lies between 56 and 69 here but is not among them.
 */
final class IconShard20 {
    static int bucket20(String name) { return 0; }
    static int bucket32(String name) { return 0; }
    static int bucket44(String name) { return 0; }
    static int bucket56(String name) { return 0; }
    static int bucket69(String name) { return 0; }
    static int bucket80(String name) { return 0; }
    static int bucket92(String name) { return 0; }
    static int bucket100(String name) { return 0; }
    static int bucket112(String name) { return 0; }
    static int bucket124(String name) { return 0; }
}
/**
 * Ten buckets, each answering 0.
 */
final class IconShard22 {
    static int bucket22(String name) { return 0; }
    static int bucket34(String name) { return 0; }
    static int bucket46(String name) { return 0; }
    static int bucket58(String name) { return 0; }
    static int bucket70(String name) { return 0; }
    static int bucket82(String name) { return 0; }
    static int bucket94(String name) { return 0; }
    static int bucket102(String name) { return 0; }
    static int bucket114(String name) { return 0; }
    static int bucket126(String name) { return 0; }
}
/**
 * Ten buckets, up to 127, all returning 0.
 */
final class IconShard23 {
    static int bucket23(String name) { return 0; }
    static int bucket35(String name) { return 0; }
    static int bucket47(String name) { return 0; }
    static int bucket59(String name) { return 0; }
    static int bucket71(String name) { return 0; }
    static int bucket83(String name) { return 0; }
    static int bucket95(String name) { return 0; }
    static int bucket103(String name) { return 0; }
    static int bucket115(String name) { return 0; }
    static int bucket127(String name) { return 0; }
}
