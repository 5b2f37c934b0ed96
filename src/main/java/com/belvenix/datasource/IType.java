package com.belvenix.datasource;

/**
 * A type that values can be validated against, such as a DataSource.
 */
public interface IType {
}
