package com.wm.app.b2b.services;

public class RecordToDocumentService {
}
