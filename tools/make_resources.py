#!/usr/bin/env python3
"""Writes the game's resource files (the "/h" index, the section files and the "/m<n>" tunes)
into src/main/resources. Run from the repository root: python3 tools/make_resources.py"""
import os
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))

from resgen import lib, levels, scenes, sprites

for part in (scenes, levels, sprites):
    part.make()
lib.write_all(os.path.join('src', 'main', 'resources'))
