package com.bea.workshop.xmlbeans.ui;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PropertyPageTest {
   @Test
   public void opens() {
      assertTrue(true);
   }
}
