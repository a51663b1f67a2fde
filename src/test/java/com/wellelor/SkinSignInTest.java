package com.wellelor;

/** The submission app's sign-in (DermtechSignInTest) in the skin variant. */
public class SkinSignInTest extends DermtechSignInTest {
}
