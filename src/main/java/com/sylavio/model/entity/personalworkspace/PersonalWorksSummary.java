package com.sylavio.model.entity.personalworkspace;

/**
 * A work as listed on the workshop pages; the same shape as PersonalBaseWork.
 */
public class PersonalWorksSummary extends PersonalBaseWork {
}
