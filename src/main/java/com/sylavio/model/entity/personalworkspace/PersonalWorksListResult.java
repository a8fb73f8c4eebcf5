package com.sylavio.model.entity.personalworkspace;

/**
 * The user works list under the name the older API interfaces use.
 */
public class PersonalWorksListResult extends PersonalBaseWorkListResult {
}
