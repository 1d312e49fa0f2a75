/*
 * An empty public class with no fields or methods.
 */
package com.dradetra.app.Bean;

public class MultiItemBean {
}
