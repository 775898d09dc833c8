/*
 * Declares an empty public class with no fields or methods.
 */
package com.example.mylibrary;

public class InAppActivity {}
