package com.velrotia.darbukarhythms.player;

public class Testing {
}
