package com.privonix.smartdns.util;

/**
 * <pre>
 * 作用: 设置、清除与判断二进制标志位
 * </pre>
 * */
public class BitFlags {

    /**
     * 或运算(设置标志位) (real_val | to_cmp)
     * 
     * @param real_val
     *            原值
     * @param to_cmp
     *            要设置的标志位
     * @return 设置标志位后的值
     * */
    public static int or(int real_val, int to_cmp) {
        return real_val | to_cmp;
    }

    /**
     * 与非运算(清除标志位) (real_val & (~to_cmp))
     * 
     * @param real_val
     *            原值
     * @param to_cmp
     *            要清除的标志位
     * @return 清除标志位后的值
     * */
    public static int andNot(int real_val, int to_cmp) {
        return real_val & (~to_cmp);
    }

    /**
     * 与运算(判断有无) (real_val & to_cmp)
     * 
     * @param real_val
     * @param to_cmp
     * @return 是否含有任一标志位
     * */
    public static boolean hasFlag(int real_val, int to_cmp) {
        return (0 != (real_val & to_cmp));
    }

}
