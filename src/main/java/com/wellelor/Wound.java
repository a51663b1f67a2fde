package com.wellelor;

/**
 * A spot of the patient as the screens and database handlers pass it around. It is the Mole of
 * the body map with nothing added.
 */
public class Wound extends Mole {
}
