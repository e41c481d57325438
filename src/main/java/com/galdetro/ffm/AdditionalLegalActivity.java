/*
 * Inherits LegalActivity's behavior unchanged, declaring no members of its own.
 */
package com.galdetro.ffm;

public class AdditionalLegalActivity extends LegalActivity {}
