package com.belvenix.datasource;

import java.util.HashMap;

/**
 * A Map that is also a bean: DataSource reads its values through its bean getters, not as
 * map entries.
 */
public class ISCMapBean extends HashMap {
}
