package ru.selvelin.librum
