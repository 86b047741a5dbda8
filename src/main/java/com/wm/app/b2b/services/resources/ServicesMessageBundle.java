package com.wm.app.b2b.services.resources;

public class ServicesMessageBundle {
}
