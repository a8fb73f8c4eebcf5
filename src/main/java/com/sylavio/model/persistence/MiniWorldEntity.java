package com.sylavio.model.persistence;

import java.io.Serializable;

/**
 * The game-side record of a map: its original name, the author's note and mini account, and the
 * game version it needs.
 */
public class MiniWorldEntity implements Serializable {
    public String name;
    public String memo;
    public long uin;
    public String uin_name;
    public int ver;
}
