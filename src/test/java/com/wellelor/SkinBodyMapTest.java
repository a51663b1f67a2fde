package com.wellelor;

/**
 * The body map in the skin app: the tests of DermtechBodyMapTest, run in the skin variant.
 */
public class SkinBodyMapTest extends DermtechBodyMapTest {
}
