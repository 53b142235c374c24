package com.zenroZo;

/**
 * The Audio601206 screen under its older id, kept for its helper classes Audio600313$16..$19.
 */
public class Audio600313 extends Audio601206 {
}
