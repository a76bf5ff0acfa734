/*
 * Empty common base type for the database-backed lookup classes in this package.
 */
package com.quaratec.bioguide.enumerated;

public abstract class AbstractEnum {
}
