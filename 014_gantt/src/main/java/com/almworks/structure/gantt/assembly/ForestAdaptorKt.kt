package com.almworks.structure.gantt.assembly
