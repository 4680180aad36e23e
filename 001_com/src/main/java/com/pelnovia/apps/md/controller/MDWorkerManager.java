package com.pelnovia.apps.md.controller;

/**
 * The program's manager of background workers; Main creates one and hands it out through
 * getWorkerManager(). Nothing in the program asks it for anything yet.
 */
public class MDWorkerManager {
}
