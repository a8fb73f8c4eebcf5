package com.sylavio.model.entity;

import com.sylavio.model.entity.workshop.WorkshopAttribute;

/**
 * An attribute definition used as a resource's mark label; the same record as WorkshopAttribute
 * (attributeIcon is the label icon).
 */
public class Definitions extends WorkshopAttribute {
}
