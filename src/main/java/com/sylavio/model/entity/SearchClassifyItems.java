package com.sylavio.model.entity;

import java.io.Serializable;

/**
 * The search categories that come with the headline tabs.
 */
public class SearchClassifyItems implements Serializable {
}
