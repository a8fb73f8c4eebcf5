package com.sylavio.model.entity.reward;

import com.sylavio.model.entity.loginentity.UserInfo;

import java.io.Serializable;
import java.util.List;

/**
 * Whether a user can be tipped, with the count and the latest users who tipped.
 */
public class CanBeRewardResult implements Serializable {
    public Item item;

    public static class Item implements Serializable {
        public UserInfo tipUser;
        public int orderCount;
        public List<OrderUsers> orderUsers;
    }

    public static class OrderUsers implements Serializable {
        public String avatarUrl;
    }
}
