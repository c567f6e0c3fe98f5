/*
 * Boundary checks for each validator: the largest accepted length, one past it, and characters the
 * pattern excludes.
 */
package com.drarano.mwgate.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The parameter rules that the sends rest on.
 */
public class ValidateParamToolTest
{
	private static String repeat(char c, int count)
	{
		// Builds count '\0' chars and replaces each with c; a count of 0 yields an empty string.
		return new String(new char[count]).replace('\0', c);
	}

	@Test
	public void rules()
	{
		// Outer spaces pass because the user id is trimmed before matching; an inner space, as in
		// "J1 001", fails.
		assertTrue(ValidateParamTool.validateUserId(" j1000a "));
		assertFalse(ValidateParamTool.validateUserId(null));
		assertFalse(ValidateParamTool.validateUserId("J100011"));
		assertFalse(ValidateParamTool.validateUserId("J1 001"));

		assertTrue(ValidateParamTool.validatePwd(repeat('a', 32)));
		assertFalse(ValidateParamTool.validatePwd(""));
		assertFalse(ValidateParamTool.validatePwd(repeat('a', 33)));

		assertTrue(ValidateParamTool.validateMobile(repeat('1', 21)));
		assertFalse(ValidateParamTool.validateMobile(repeat('1', 22)));
		assertFalse(ValidateParamTool.validateMobile("138,139"));
		assertFalse(ValidateParamTool.validateMobile(""));

		// Builds 1000 copies of "13800138000,". Dropping the last comma gives exactly 1000
		// numbers, the most the pattern allows, while appending a 1001st number fails.
		String thousand = repeat('x', 1000).replace("x", "13800138000,");
		assertTrue(ValidateParamTool.validateMobiles(thousand.substring(0, thousand.length() - 1)));
		assertFalse(ValidateParamTool.validateMobiles(thousand + "13800138000"));
		assertFalse(ValidateParamTool.validateMobiles("138,,139"));
		assertFalse(ValidateParamTool.validateMobiles("138&139"));

		// Length counts chars, so 990 Chinese characters pass and 991 fail.
		assertTrue(ValidateParamTool.validateMessage(repeat('中', 990)));
		assertFalse(ValidateParamTool.validateMessage(repeat('中', 991)));
		// An ASCII space followed by a full-width space counts as blank, because the pattern lists
		// the full-width space explicitly.
		assertFalse(ValidateParamTool.validateMessage(" 　"));
		assertFalse(ValidateParamTool.validateMessage(null));

		assertTrue(ValidateParamTool.validateSubPort(null));
		assertTrue(ValidateParamTool.validateSubPort("123456"));
		assertFalse(ValidateParamTool.validateSubPort("1234567"));
		assertFalse(ValidateParamTool.validateSubPort("12a"));

		// An empty string is accepted for optional fields, since their patterns allow zero length.
		assertTrue(ValidateParamTool.validateCustId(""));
		assertTrue(ValidateParamTool.validateCustId(repeat('a', 62) + "_-"));
		assertFalse(ValidateParamTool.validateCustId(repeat('a', 65)));
		assertFalse(ValidateParamTool.validateCustId("a=b"));

		assertTrue(ValidateParamTool.validateSvrType(repeat('A', 32)));
		assertFalse(ValidateParamTool.validateSvrType(repeat('A', 33)));
		assertFalse(ValidateParamTool.validateSvrType("a_b"));

		assertTrue(ValidateParamTool.validateExData(null));
		assertTrue(ValidateParamTool.validateExData(repeat('a', 63) + "_"));
		assertFalse(ValidateParamTool.validateExData(repeat('a', 65)));
		// A '-' is allowed in custid but not in exdata, and a space is allowed in neither.
		assertFalse(ValidateParamTool.validateExData("a-b"));
		assertFalse(ValidateParamTool.validateExData("a b"));
	}
}
